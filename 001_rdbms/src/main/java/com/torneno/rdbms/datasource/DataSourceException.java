package com.torneno.rdbms.datasource;

/**
 * Unchecked failure to find, build, bind or connect to a data source.
 */
public class DataSourceException extends RuntimeException {

  public DataSourceException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying error as the cause, so its stack trace is not lost.
   */
  public DataSourceException(String message, Throwable cause) {
    super(message, cause);
  }

  public DataSourceException(Throwable cause) {
    super(cause);
  }
}
