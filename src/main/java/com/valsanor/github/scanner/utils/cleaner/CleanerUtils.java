package com.valsanor.github.scanner.utils.cleaner;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.utils.Constants;
import com.valsanor.scanner.registry.utils.OsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;
import org.slf4j.LoggerFactory;

/**
 * Removes what a scan leaves behind: its work files, the netrc credentials file, its log appenders
 * and the agent's state.
 */
public class CleanerUtils {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CleanerUtils.class);
    private static final String CLONE_DIRECTORY = "ws-scm";
    /**
     * The temporary files the scanners create (report, configuration and input files).
     */
    private static final String TEMP_FILES_GLOB = "{scaReport,scaConfig,llmScanner}*.json";
    private static final String[] EXTERNAL_LOGGERS = {"org.lorlerix", "com.soltavex", "io.mend"};
    private static final String SCANNER_CUSTOM_PROP_PREFIX = "SCANNER_CUSTOM_PROP_";

    /**
     * Deletes the clone directory and the scanners' temporary files from the temp directory.
     */
    public static void deleteTempFiles(LogContext logContext) {
        try {
            // deleteDirectory does nothing when the directory is absent. An IOException here also
            // skips the temp-file deletion below.
            FileUtils.deleteDirectory(new File(Constants.TEMP_DIR, CLONE_DIRECTORY));
            // The glob matches names directly in the temp directory only, e.g. scaReport123.json,
            // not files in subdirectories.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(Constants.TEMP_DIR), TEMP_FILES_GLOB)) {
                for (Path file : files) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            logger.warn(LogUtils.formatLogMessage(logContext, "Failed to delete temporary files: {}"), e.getMessage());
        }
    }

    /**
     * Deletes the netrc file (the NETRC system property's path, else the home directory's) that may hold
     * registry credentials.
     */
    public static void deleteNetrcFile(LogContext logContext) {
        // The NETRC property, when set, replaces the home path. The file name is _netrc on Windows
        // and .netrc elsewhere.
        String netrc = System.getProperty("NETRC",
                OsUtils.getHomeDirectory() + Constants.FileSystemSeparator + (OsUtils.isWindows() ? "_netrc" : ".netrc"));
        try {
            // deleteIfExists returns false for a missing file, so only an actual deletion is
            // logged.
            if (Files.deleteIfExists(Paths.get(netrc))) {
                logger.info(LogUtils.formatLogMessage(logContext, "Deleted {}"), netrc);
            }
        } catch (IOException e) {
            logger.warn(LogUtils.formatLogMessage(logContext, "Failed to delete {}: {}"), netrc, e.getMessage());
        }
    }

    /**
     * Stops and detaches the file appenders added to the root logger and the external loggers.
     */
    public static void clearLoggingAppender() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Each appender is stopped before it is detached, so its file is closed.
        detach(root, "scannerFileAppender");
        detach(root, "logFile");
        for (String name : EXTERNAL_LOGGERS) {
            detach(context.getLogger(name), "externalFileAppender");
        }
    }

    /**
     * Clears what the agent keeps between scans: its cleanup tasks and the properties handed to it.
     */
    public static void resetUa() {
        CleanupManager.runCleanup();
        // stringPropertyNames returns a set not backed by the properties, so clearing properties
        // while streaming it is allowed.
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith(SCANNER_CUSTOM_PROP_PREFIX))
                .forEach(System::clearProperty);
    }

    /**
     * Does nothing when the logger has no appender of that name, so repeated calls are harmless.
     */
    private static void detach(Logger logger, String appenderName) {
        if (logger.getAppender(appenderName) != null) {
            logger.getAppender(appenderName).stop();
            logger.detachAppender(appenderName);
        }
    }
}
