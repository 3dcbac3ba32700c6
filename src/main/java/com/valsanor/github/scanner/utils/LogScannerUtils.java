/*
 * Sets up Logback file logging at runtime for the scanner. One file appender goes on the root
 * logger for scanner output, and one shared file appender goes on three external package loggers.
 * Both setups build the same pieces in the same order: a pattern encoder, a DEBUG threshold filter
 * and a started FileAppender. Each returns the log file path it chose. The directory comes from
 * scm.scanner.log.directory, else ws.log.directory, else a temp directory constant. getBaseLogs
 * separately collects request fields as key/value pairs.
 */
package com.valsanor.github.scanner.utils;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.utils.Constants;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class LogScannerUtils extends LogUtils {

    /**
     * Level name given to the threshold filters, so DEBUG and higher pass and TRACE is dropped.
     */
    public static final String DEBUG = "DEBUG";

    private LogScannerUtils() {
    }

    /**
     * Configuration of an internal logger
     */
    public static String configureScannerLogging(String ctx) {
        // The cast to Logback's LoggerContext only works when SLF4J is bound to Logback.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        String logPath = generateScannerLogPath(ctx);
        PatternLayoutEncoder ple = createPatternLayoutEncoder(lc);
        ThresholdFilter filter = createFilter(DEBUG);
        FileAppender<ILoggingEvent> appender = createFileAppender("scannerFileAppender", logPath, ple, filter);
        Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        // Each call adds a new appender to the root logger, so calling it twice sends every root
        // event to two appenders.
        root.addAppender(appender);
        return logPath;
    }

    /**
     * Configuration of an external loggers
     */
    public static String configureExternalLogging(String globalCtx, String scanCtx) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Events from these loggers and their children reach the new appender; additivity is not
        // changed here, so they also still reach the root logger's appenders.
        final Logger uaLogger = lc.getLogger("org.lorlerix");
        final Logger reachabilityLogger = lc.getLogger("com.soltavex");
        final Logger ioMendLogger = lc.getLogger("io.mend");
        String logPath = generateExternalLogPath(globalCtx, scanCtx);

        PatternLayoutEncoder ple = createPatternLayoutEncoder(lc);
        ThresholdFilter filter = createFilter(DEBUG);
        FileAppender<ILoggingEvent> appender = createFileAppender("externalFileAppender", logPath, ple, filter);
        uaLogger.addAppender(appender);
        reachabilityLogger.addAppender(appender);
        ioMendLogger.addAppender(appender);

        return logPath;
    }

    private static String generateScannerLogPath(String ctx) {
        String dir;
        if (ConfigurationMgr.isDefined("scm.scanner.log.directory")) {
            dir = ConfigurationMgr.getString("scm.scanner.log.directory");
        } else if (ConfigurationMgr.isDefined("ws.log.directory")) {
            dir = ConfigurationMgr.getString("ws.log.directory");
        } else {
            dir = Constants.TEMP_DIR;
        }
        // %.10s keeps only the first 10 characters of ctx, so a ctx of abcdefghijkl gives
        // scanner_abcdefghij.log.
        String fileName = String.format("scanner_%.10s.log", ctx);
        return Paths.get(dir, fileName).toString();
    }

    private static String generateExternalLogPath(String globalCtx, String scanCtx) {
        String dir;
        String fileName;
        if (ConfigurationMgr.isDefined("scm.scanner.log.directory")) {
            dir = ConfigurationMgr.getString("scm.scanner.log.directory");
            // globalCtx is cut to 10 characters but scanCtx is used in full, e.g.
            // external_abcdefghij_scan7.log.
            fileName = String.format("external_%.10s_%s.log", globalCtx, scanCtx);
        } else if (ConfigurationMgr.isDefined("ws.log.directory")) {
            dir = ConfigurationMgr.getString("ws.log.directory");
            fileName = String.format("external_%.10s_%s.log", globalCtx, scanCtx);
        } else {
            dir = Constants.TEMP_DIR;
            // Without a configured directory, the file name ignores both contexts, so every call
            // in this case targets the same file.
            fileName = "external-log.txt";
        }

        return Paths.get(dir, fileName).toString();
    }

    @SuppressWarnings("unused")
    private static ConsoleAppender<ILoggingEvent> createConsoleAppender(String name, LoggerContext lc, PatternLayoutEncoder ple,
            ThresholdFilter filter) {
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setName(name);
        consoleAppender.setEncoder(ple);
        consoleAppender.addFilter(filter);
        consoleAppender.setContext(lc);
        consoleAppender.start();
        return consoleAppender;
    }

    private static ThresholdFilter createFilter(String level) {
        ThresholdFilter filter = new ThresholdFilter();
        filter.setLevel(level);
        filter.start();
        return filter;
    }

    private static PatternLayoutEncoder createPatternLayoutEncoder(LoggerContext lc) {
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        // Each line holds the date, the time with milliseconds and time zone, the level in
        // brackets, the logger name, the message and a newline.
        ple.setPattern("%d{yyyy-MM-dd} %d{kk:mm:ss.SSS/zzz} [%level] %logger - %msg%n");
        ple.setContext(lc);
        ple.start();
        return ple;
    }

    /**
     * Fetches the logger context itself instead of taking it as a parameter. With append turned
     * off, the file is truncated when the appender starts, so reusing a path replaces the earlier
     * log; immediate flush writes out each event at once.
     */
    private static FileAppender<ILoggingEvent> createFileAppender(String name, String logFilePath, PatternLayoutEncoder ple,
            ThresholdFilter filter) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.addFilter(filter);
        appender.setName(name);
        appender.setAppend(false);
        appender.setFile(logFilePath);
        appender.setImmediateFlush(true);
        appender.setEncoder(ple);
        appender.setContext(lc);
        // Must come after all setters, because a Logback appender does not write events until it
        // is started.
        appender.start();

        return appender;
    }

    /**
     * Values are copied straight from the request into a HashMap, so nulls pass through as they
     * are; APP_ENV holds the scm.scanner.wss.url setting, not a request field.
     */
    public static Map<String, String> getBaseLogs(SourceControlScanRequest request) {
        Map<String, String> baseLogs = new HashMap<>();
        baseLogs.put("DOMAIN", request.getDomainName());
        baseLogs.put("ORG_UUID", request.getDomainUuid());
        baseLogs.put("USER", request.getUserName());
        baseLogs.put("USER_SERVICE_EMAIL", request.getUserServiceEmail());
        baseLogs.put("REPOSITORY", request.getRepository());
        baseLogs.put("OWNER", request.getOwner());
        baseLogs.put("PROJECT_TOKEN", request.getProjectToken());
        baseLogs.put("SCANNER", request.getRequestOrigin());
        baseLogs.put("APP_ENV", ConfigurationMgr.getString("scm.scanner.wss.url"));
        return baseLogs;
    }

}
