/*
 * Wraps a named logback logger that writes to one file. The constructor stores the name, file,
 * message level and pattern, then configures the logger once. Every message goes out at that fixed
 * level, and the logger's runtime level filters it. Callers can check isEnabled before building
 * costly messages.
 */
package io.mend.analysis.utils.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;

import org.slf4j.LoggerFactory;

public class MendLogger {

  private final String name;
  private final String fileName;
  private final Level level;
  private final String pattern;
  private Logger logger;

  MendLogger(final String name, final String fileName, final Level level, final String pattern,
      final Level runTimeLevel, final String logDirectory) {
    this.name = name;
    this.fileName = fileName;
    this.level = level;
    this.pattern = pattern;
    // Must run after the fields are set, because initLogger reads name, fileName, level and
    // pattern.
    initLogger(runTimeLevel, logDirectory);
  }

  private void initLogger(final Level runTimeLevel, final String logDirectory) {
    // Logback returns the same logger for the same name, so two instances with one name share and
    // reconfigure it.
    logger = (Logger) LoggerFactory.getLogger(name);
    // do not use the appenders of the parent loggers
    logger.setAdditive(false);
    // set the run time level of this logger
    logger.setLevel(runTimeLevel);
    // create the file appender
    if (Level.OFF.equals(level) || !level.isGreaterOrEqual(runTimeLevel)) {
      // If the level is DEBUG and the runtime level is INFO, DEBUG is below INFO, so no file is
      // created.
      return;
    }
    // Clears appenders from any earlier setup of this named logger, so each message is written to
    // one file only.
    logger.detachAndStopAllAppenders();
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
    fileEncoder.setContext(loggerContext);
    fileEncoder.setPattern(pattern);
    // The encoder is started before the appender that depends on it is started.
    fileEncoder.start();
    FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
    fileAppender.setContext(loggerContext);
    fileAppender.setFile(logDirectory + File.separator + fileName);
    fileAppender.setEncoder(fileEncoder);
    fileAppender.start();
    fileAppender.setName(name);
    logger.addAppender(fileAppender);
  }

  public boolean isEnabled() {
    // Only DEBUG, INFO and TRACE are mapped, so any other level, including OFF, returns false.
    if (Level.DEBUG.equals(level)) {
      return logger.isDebugEnabled();
    }
    if (Level.INFO.equals(level)) {
      return logger.isInfoEnabled();
    }
    if (Level.TRACE.equals(level)) {
      return logger.isTraceEnabled();
    }
    return false;
  }

  public void log(final String msg) {
    if (Level.OFF.equals(level)) {
      return;
    }
    // Converts the fixed level to the integer form that this location-aware call expects.
    logger.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(level), msg, null, null);
  }

  public void log(final String format, final Object arg) {
    if (Level.OFF.equals(level)) {
      return;
    }
    // Wraps the single argument in an array so it fills the first {} placeholder.
    logger.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(level), format,
        new Object[]{arg}, null);
  }

  public void log(final String format, final Object arg1, final Object arg2) {
    if (Level.OFF.equals(level)) {
      return;
    }
    logger.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(level), format,
        new Object[]{arg1, arg2}, null);
  }

  public void log(final String format, final Object... argArray) {
    if (Level.OFF.equals(level)) {
      return;
    }
    // The varargs array is passed through as given.
    logger.log(null, Logger.FQCN, Level.toLocationAwareLoggerInteger(level), format, argArray,
        null);
  }

}
