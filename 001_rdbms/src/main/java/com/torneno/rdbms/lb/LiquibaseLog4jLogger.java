package com.torneno.rdbms.lb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import liquibase.logging.LogLevel;
import liquibase.logging.Logger;

import org.apache.log4j.Level;

/**
 * A Log4j-based Liquibase {@link Logger}.
 */
public class LiquibaseLog4jLogger implements Logger {

  /**
   * FATAL and ERROR both map to SEVERE, and TRACE and ALL to DEBUG, so the mapping does not
   * round-trip.
   */
  private static final Map<Level, LogLevel> LOG4J_LEVEL_TO_LIQUIBASE_LEVEL;
  static {
    Map<Level, LogLevel> m = new HashMap<Level, LogLevel>(5);
    m.put(Level.FATAL, LogLevel.SEVERE);
    m.put(Level.ERROR, LogLevel.SEVERE);
    m.put(Level.WARN, LogLevel.WARNING);
    m.put(Level.INFO, LogLevel.INFO);
    m.put(Level.DEBUG, LogLevel.DEBUG);
    m.put(Level.TRACE, LogLevel.DEBUG);
    m.put(Level.ALL, LogLevel.DEBUG);
    m.put(Level.OFF, LogLevel.OFF);
    LOG4J_LEVEL_TO_LIQUIBASE_LEVEL = Collections.unmodifiableMap(m);
  }

  private org.apache.log4j.Logger log;

  @Override
  public void setName(String name) {
    // setName must be called before any logging method; until then log is null.
    log = org.apache.log4j.Logger.getLogger(name);
  }

  @Override
  public LogLevel getLogLevel() {
    // A logger with no explicit level has the level it inherits from its parents.
    return LOG4J_LEVEL_TO_LIQUIBASE_LEVEL.get(log.getEffectiveLevel());
  }

  @Override
  public void setLogLevel(String level) {
    // Do nothing. Logging config is out of scope for this class.
  }

  @Override
  public void setLogLevel(LogLevel level) {
    // Do nothing. Logging config is out of scope for this class.
  }

  @Override
  public void setLogLevel(String logLevel, String logFile) {
    // Do nothing. Logging config is out of scope for this class.
  }

  @Override
  public void severe(String message) {
    log.error(message);
  }

  @Override
  public void severe(String message, Throwable e) {
    log.error(message, e);
  }

  @Override
  public void warning(String message) {
    log.warn(message);
  }

  @Override
  public void warning(String message, Throwable e) {
    log.warn(message, e);
  }

  @Override
  public void info(String message) {
    log.info(message);
  }

  @Override
  public void info(String message, Throwable e) {
    log.info(message, e);
  }

  @Override
  public void debug(String message) {
    // A null message skips the prefix check and goes to debug.
    if (message != null && message.startsWith("Computed checksum for")) {
      // Make checksum debug logs a bit quieter
      log.trace(message);
    } else {
      log.debug(message);
    }
  }

  @Override
  public void debug(String message, Throwable e) {
    log.debug(message, e);
  }

  @Override
  public int getPriority() {
    // Liquibase picks the logger with the highest priority; 2 is meant to outrank its default.
    return 2;
  }
}
