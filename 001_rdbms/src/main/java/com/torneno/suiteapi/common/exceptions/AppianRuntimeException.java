package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

/**
 * Unchecked exception carrying an error code and the arguments of its message.
 */
public class AppianRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;
  private final Object[] errorCodeArgs;

  public AppianRuntimeException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(null, errorCode, errorCodeArgs);
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    // The message is always formatted in Locale.US. For RDBMS_DATA_SOURCE_CONNECTION_ERROR with
    // ("ds1", "timeout") it reads "Could not connect to the data source [ds1]: timeout".
    super(errorCode.getMessage(new LocaleFormatter(Locale.US), errorCodeArgs), cause);
    this.errorCode = errorCode;
    this.errorCodeArgs = errorCodeArgs;
  }

  /**
   * The message in the given locale followed by the code, e.g. "Could not connect ... (RDBMS-0001)".
   */
  public String getLocalizedMessageWithErrorCode(Locale locale) {
    return errorCode.getMessage(new LocaleFormatter(locale), errorCodeArgs) + " (" + errorCode + ")";
  }
}
