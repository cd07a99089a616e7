// Stand-in for com.appian.logging.AppianLogger (outside code not served): a thin logger over log4j.
package com.appian.logging;

import org.apache.log4j.Logger;

public final class AppianLogger {
  private final Logger logger;

  private AppianLogger(Logger logger) {
    this.logger = logger;
  }

  public static AppianLogger getLogger(Class<?> cls) {
    return new AppianLogger(Logger.getLogger(cls));
  }

  public void debug(String message) {
    logger.debug(message);
  }

  public void error(Throwable t, String message) {
    logger.error(message, t);
  }
}
