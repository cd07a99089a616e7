/*
 * Signals that a connection to the data source named by a key failed, keeps that key for callers,
 * and is marked retryable through Retryable. toString puts the key in front of the US-English
 * message and its error code.
 */
package com.torneno.rdbms.common;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.Retryable;

import java.util.Locale;

/**
 * Thrown when DataSourceManager is unable to connect to the data source.
 */
public class DataSourceConnectionException extends AppianRuntimeException implements Retryable {

  private static final long serialVersionUID = 1L;
  /**
   * Used only by the two-argument constructor; the other constructors take the caller's error code
   * instead.
   */
  private static final ErrorCode DEFAULT_ERROR_CODE = ErrorCode.RDBMS_DATA_SOURCE_CONNECTION_ERROR;
  private final String dataSourceKey;

  public DataSourceConnectionException(String dataSourceKey, Throwable cause) {
    // The key and the cause's message become the error code's arguments, so a null cause throws
    // NullPointerException here.
    super(cause, DEFAULT_ERROR_CODE, dataSourceKey, cause.getMessage());
    this.dataSourceKey = dataSourceKey;
  }

  public DataSourceConnectionException(String dataSourceKey, Throwable cause, ErrorCode errorCode) {
    super(cause, errorCode, dataSourceKey, cause.getMessage());
    this.dataSourceKey = dataSourceKey;
  }

  public DataSourceConnectionException(
      String dataSourceKey, Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    // The caller's arguments go to the error code as given, so the key is stored but is not one of
    // the message arguments.
    super(cause, errorCode, errorCodeArgs);
    this.dataSourceKey = dataSourceKey;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }

  @Override
  public String toString() {
    // For key "main" this gives "DataSourceConnectionException[main]: " followed by the coded
    // message.
    return getClass().getSimpleName()
        + '['
        + dataSourceKey
        + "]: "
        + getLocalizedMessageWithErrorCode(Locale.US);
  }
}
