/*
 * Logback filter that denies events whose logger name starts with one of three package prefixes,
 * the same loggers that LogScannerUtils.configureExternalLogging routes to its own file, and stays
 * neutral on every other event.
 */
package com.valsanor.github.scanner.utils;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class ExternalLogFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        String loggerName = event.getLoggerName();

        if (isExternalLoggerName(loggerName)) {
            return FilterReply.DENY;
        }

        // NEUTRAL passes the event on to any further filters rather than accepting it outright.
        return FilterReply.NEUTRAL;
    }

    private static boolean isExternalLoggerName(String loggerName) {
        return loggerName.startsWith("org.lorlerix") || loggerName.startsWith("com.soltavex") || loggerName.startsWith("io.mend");
    }

}
