/*
 * Builds log-message strings: a tab-led message, optionally behind a bracketed context; key=value
 * pairs joined by semicolons after that context; and exception texts followed by the chain of
 * stack frames whose class names contain "scanner". Callers pass the result to a logger, so
 * placeholders such as "{}" are left untouched here.
 */
package com.valsanor.common.logging;

import java.util.Map;
import java.util.stream.Collectors;

public class LogUtils {

    private static final String LOG_MESSAGE_FORMAT = "\t%s";
    private static final String LOG_MESSAGE_WITH_CONTEXT_FORMAT = "[%s]\t%s";
    private static final String SCANNER = "scanner";
    public static final String EQUALS = "=";

    /**
     * A null context gives "\t" + text; otherwise "[" + context + "]\t" + text, where the context
     * is rendered by its toString.
     */
    public static String formatLogMessage(LogContext logCtx, String format) {
        if (logCtx == null) {
            return String.format(LOG_MESSAGE_FORMAT, format);
        }
        return String.format(LOG_MESSAGE_WITH_CONTEXT_FORMAT, logCtx, format);
    }

    /**
     * getExceptionCustomMessage reads the stack at a fixed depth, so calling it through this
     * method fixes which method name ends the frame scan.
     */
    public static String getExceptionErrorMessage(LogContext logContext, Exception exception, String customMessage){
        String message = getExceptionCustomMessage(exception, customMessage);
        return formatLogMessage(logContext, message);
    }

    public static String printCustomLog(LogContext logContext, String key, String value) {
        String customLog = key + EQUALS + value;
        // The two-argument variants pass an empty message, so the result ends in a tab after the
        // bracket.
        return formatLogMessage(logContext, customLog, "");
    }

    public static String printCustomLog(LogContext logContext, String key, String value, String message) {
        String customLog = key + EQUALS + value;
        return formatLogMessage(logContext, customLog, message);
    }

    public static String printCustomLog(LogContext logContext, Map<String, String> custom) {
        // Map order decides pair order; for example, {a=1, b=2} iterated in that order becomes
        // "a=1;b=2".
        String customLog = custom.entrySet().stream()
                .map(e -> e.getKey() + EQUALS + e.getValue())
                .collect(Collectors.joining(";"));
        return formatLogMessage(logContext, customLog, "");
    }

    public static String printCustomLog(LogContext logContext, Map<String, String> custom, String message) {
        String customLog = custom.entrySet().stream()
                .map(e -> e.getKey() + EQUALS + e.getValue())
                .collect(Collectors.joining(";"));
        return formatLogMessage(logContext, customLog, message);
    }

    /**
     * With a null context the pairs are dropped and only the message is kept; otherwise "pm=npm"
     * and "done" become "[ctx;pm=npm]\tdone".
     */
    private static String formatLogMessage(LogContext logContext, String customLog, String message) {
        if (logContext == null) {
            return String.format(LOG_MESSAGE_FORMAT, message);
        }
        return String.format(
                LOG_MESSAGE_WITH_CONTEXT_FORMAT,
                logContext.toString().concat(";").concat(customLog),
                message);
    }

    private static String getExceptionCustomMessage(Exception exception, String customMessage) {
        // A null exception message falls back to the exception's class name.
        String error = exception.getMessage() == null ?
                exception.getClass().getName() : exception.getMessage();
        // Index 0 is this method's own frame, so index 1 is the method that called it.
        String methodName = new Throwable().getStackTrace()[1].getMethodName();
        return customMessage + error + " StackTrace : "+
                getRelevantStackTrace(exception.getStackTrace(), methodName);
    }

    private static String getRelevantStackTrace(StackTraceElement[] stackTrace, String methodName) {
        String output = "";
        // Keeps only frames from classes whose names contain "scanner", each as "Class:line-->",
        // and stops after the first kept frame whose method name matches.
        for (StackTraceElement stackTraceElement: stackTrace) {
            if (stackTraceElement.getClassName().contains(SCANNER)) {
                output = output.concat(stackTraceElement.getClassName())
                        .concat(":")
                        .concat(String.valueOf(stackTraceElement.getLineNumber()))
                        .concat("-->");
                if (stackTraceElement.getMethodName().equals(methodName)) {
                    break;
                }
            }
        }
        // The trailing arrow is removed; for example, frames A:10 and B:20 become "
        // (A:10-->B:20)", and no matching frames give an empty string.
        int endIndex = output.lastIndexOf("-->");
        if (endIndex != -1)
        {
            output = output.substring(0, endIndex);
            output = " (".concat(output).concat(")");
        }

        return output;
    }

}
