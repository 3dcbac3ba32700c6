/*
 * Runs an external scanner executable against a cloned repository directory for one scan request.
 * scanDirectoryAndUpdate drives the flow. It writes a JSON input file describing the request,
 * downloads the executable into a fresh temp directory and marks it executable. It then runs the
 * executable there with the input file path as its only argument, logs its stdout and stderr, and
 * deletes both the directory and the input file. The outcome is kept in the scanSucceeded field,
 * which isScanSucceeded reports afterwards. llmScannerDir is also instance state, set by
 * setLlmScannerDir before getCommand reads it, so concurrent calls on one instance share both
 * fields.
 */
package com.valsanor.github.scanner.service.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.service.Scanner;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.plexus.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class LlmScanner implements Scanner {

    public static final String INPUT_FILE_EXT = ".json";
    public static final String LLM_SCANNER_INPUT_FILE_PREFIX = "llmScanner";
    private static final String LLM_SCANNER_BINARY = "llm-scanner";
    private static final int LLM_SCAN_DEFAULT_TIMEOUT_SECONDS = 10;
    public static final String LINE_SEPARATOR = "\n";
    public static final String LLM_SCANNER_DEFAULT_DOWNLOAD_URL = "https://downloads.vendor.example/llm/scanner/llm-scanner-x86_64";
    private static final String LLM_SERVER_URL_DEFAULT = "http://localhost/llm";

    private final Logger logger = LoggerFactory.getLogger(LlmScanner.class);
    /**
     * Set to true only when the executable finishes successfully; the failure paths either set it
     * to false or leave it as it was.
     */
    private boolean scanSucceeded;

    private String llmScannerDir;
    /**
     * Passed through unchanged into the JSON input as its wssUrl property.
     */
    private final String wssUrl;

    public LlmScanner(String wssUrl) {
        this.wssUrl = wssUrl;
    }

    @Override
    public boolean isScanSucceeded() {
        return scanSucceeded;
    }

    @Override
    public boolean isUpdateSucceeded() {
        // There's no update for LlmScanner
        return true;
    }

    @Override
    public void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory) {
        var llmScannerInputFile = getTempInputFile(logContext);
        // If the input cannot be written, the scan stops before any download; writeInputToFile has
        // already set scanSucceeded to false.
        if (!writeInputToFile(logContext, request, directory, llmScannerInputFile)) {
            return;
        }

        // A download or permission failure leaves no executable, so the input file is removed
        // here, because the finally block below is never reached on this path.
        if (!setLlmScannerDir(logContext)) {
            llmScannerInputFile.delete();
            return;
        }

        try {
            Command command = getCommand(logContext, llmScannerDir, llmScannerInputFile);
            logger.info("Executing (blocking) llm scanner command: " + command.getArgs());
            // Blocks until the process ends or the configured timeout is hit; its output can only
            // be read afterwards because getCommand enabled saving it.
            command.execute();
            logOutputs(logContext, command);
            if (isSuccess(command)) {
                logger.info(LogUtils.formatLogMessage(logContext, "LLM scanner succeeded."));
                scanSucceeded = true;
            } else {
                logger.error(LogUtils.formatLogMessage(logContext, "Failed to run LLM scanner binary."));
            }
        } finally {
            // Runs on success, failure or exception. llmScannerDir is non-null here because
            // setLlmScannerDir returned true, and deleting the directory removes the downloaded
            // executable with it.
            org.apache.commons.io.FileUtils.deleteQuietly(new File(llmScannerDir));
            llmScannerInputFile.delete();
        }

    }

    /**
     * Stores the download result in the field even when it is null, so the error message below
     * shows the same value that was checked.
     */
    private boolean setLlmScannerDir(LogContext logContext) {
        llmScannerDir = downloadLlmScannerBinary(logContext);
        if (isBinaryAvailable(llmScannerDir)) {
            return true;
        }

        logger.error(LogUtils.formatLogMessage(logContext, "LLM scanner binary (" + LLM_SCANNER_BINARY + ") not found in path " + llmScannerDir + ". LLM Scanner is aborting."));
        scanSucceeded = false;
        return false;
    }

    /**
     * A null or empty path, a missing directory, or a directory without the executable each count
     * as unavailable.
     */
    private boolean isBinaryAvailable(String llmScannerDir) {
        return !Strings.isNullOrEmpty(llmScannerDir) && FileUtils.fileExists(llmScannerDir) && new File(llmScannerDir, LLM_SCANNER_BINARY).exists();
    }

    /**
     * Both conditions are required: the Command reports no error while running and the exit status
     * is 0, so a nonzero status alone counts as failure.
     */
    private static boolean isSuccess(Command command) {
        return !command.isErrorInProcess() && command.getExitStatus() == 0;
    }

    /**
     * Each stream is joined with newlines into one log entry; an empty stream produces no entry,
     * and stderr is logged at error level.
     */
    private void logOutputs(LogContext logContext, Command command) {
        String completeOutput = String.join(LINE_SEPARATOR, command.getOutputLines());
        if (!Strings.isNullOrEmpty(completeOutput)) {
            logger.info(LogUtils.formatLogMessage(logContext, "LLM scanner logs: " + LINE_SEPARATOR + completeOutput));
        }

        String completeErrorOutput = String.join(LINE_SEPARATOR, command.getErrorOutputLines());
        if (!Strings.isNullOrEmpty(completeErrorOutput)) {
            logger.error(LogUtils.formatLogMessage(logContext, "LLM scanner errors: " + LINE_SEPARATOR + completeErrorOutput));
        }
    }

    /**
     * The executable is launched by a relative path with llmScannerDir as the working directory,
     * so that directory must be the one holding the download; the input file is passed as an
     * absolute path so it resolves from there. Output and errors are saved so logOutputs can read
     * them after execute.
     */
    private static Command getCommand(LogContext logContext, String llmScannerDir, File llmScannerInputFile) {
        Command llmScannerCommand = new Command(llmScannerDir, "./" + LLM_SCANNER_BINARY, llmScannerInputFile.getAbsolutePath());
        llmScannerCommand.setSaveErrors(true);
        llmScannerCommand.setSaveOutput(true);
        // The timeout comes from the configuration key llm.scan.timeout, and is 600 when that key
        // is not set.
        final int timeout = ConfigurationMgr.getInt("llm.scan.timeout", 600, true, logContext, "llm.scan.timeout");
        llmScannerCommand.setTimeout(timeout);
        return llmScannerCommand;
    }

    /**
     * Returns the path of a new temp directory holding the executable, or null after any download
     * or permission failure, in which case that directory has already been deleted.
     */
    private String downloadLlmScannerBinary(LogContext logContext) {
        final String url = ConfigurationMgr.getString("llm.scanner.download.url", LLM_SCANNER_DEFAULT_DOWNLOAD_URL);
        logger.debug(LogScannerUtils.formatLogMessage(logContext, "Downloading " + LLM_SCANNER_BINARY + " from " + url));
        File tempDirectory = null;
        try {
            tempDirectory = Files.createTempDirectory(LLM_SCANNER_BINARY).toFile();
            File llmScannerLocalPath = new File(tempDirectory, LLM_SCANNER_BINARY);
            // Copies the whole content at the URL into the file; the URL comes from
            // llm.scanner.download.url, falling back to the built-in default.
            org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), llmScannerLocalPath);
            if (!setPermissions(logContext, llmScannerLocalPath)) {
                org.apache.commons.io.FileUtils.deleteQuietly(tempDirectory);
                return null;
            }

            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Successfully downloaded " + LLM_SCANNER_BINARY));
            // The parent is the temp directory itself, which getCommand later uses as the working
            // directory.
            return llmScannerLocalPath.getParent();
        } catch (IOException e) {
            logger.error(LogUtils.formatLogMessage(logContext, "Failed to download " + LLM_SCANNER_BINARY + ": "), e);
            // tempDirectory is still null if createTempDirectory itself failed; deleteQuietly
            // accepts null.
            org.apache.commons.io.FileUtils.deleteQuietly(tempDirectory);
        }
        return null;
    }

    /**
     * Grants read, write and execute to the owner, and read and execute to group and others
     * (rwxr-xr-x), so the process can be started; an IOException is logged and returns false.
     */
    private boolean setPermissions(LogContext logContext, File llmScannerLocalPath) {
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(llmScannerLocalPath.toPath(), perms);
            return true;
        } catch (IOException e) {
            logger.error(LogUtils.formatLogMessage(logContext, "failed to set permissions for " + LLM_SCANNER_BINARY + ":"), e);
            return false;
        }
    }

    private boolean writeInputToFile(LogContext logContext, SourceControlScanRequest request, File directory, File llmScannerInputFile) {
        try {
            // The JSON input is built from the request, the clone directory, the context id,
            // wssUrl and the llm.server.url setting (the built-in default when that is unset).
            LlmScanInput llmScanInput = new LlmScanInput(request, directory, logContext.getContextId(), wssUrl, ConfigurationMgr.getString("llm.server.url", LLM_SERVER_URL_DEFAULT));
            // A new ObjectMapper serializes the record straight into the temp file.
            new ObjectMapper().writeValue(llmScannerInputFile, llmScanInput);
            return true;
        } catch (IOException e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, "Failed to write LLM scanner input to " + llmScannerInputFile.getAbsolutePath()));
            scanSucceeded = false;
            return false;
        }
    }

    private File getTempInputFile(LogContext logContext) {
        // Picks a temp file with the llmScanner prefix and a .json suffix, passing null as the
        // directory argument; the content is written later by writeInputToFile.
        var llmScannerInputJsonFile = FileUtils.createTempFile(LLM_SCANNER_INPUT_FILE_PREFIX, INPUT_FILE_EXT, null);
        logger.info(LogUtils.formatLogMessage(logContext, "Writing LLM scanner input to " + llmScannerInputJsonFile.getAbsolutePath()));
        return llmScannerInputJsonFile;
    }

    /**
     * The five components make up the JSON document handed to the executable.
     */
    record LlmScanInput(SourceControlScanRequest scanRequest, File repositoryCloneDirectory,
                        String contextId, String wssUrl, String llmServerUrl) {}
}
