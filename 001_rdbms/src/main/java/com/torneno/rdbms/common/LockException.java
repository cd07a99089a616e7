/*
 * Wraps a locking failure in a retryable runtime exception built from an error code and its
 * arguments.
 */
package com.torneno.rdbms.common;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.Retryable;

import java.util.Locale;

public class LockException extends AppianRuntimeException implements Retryable {

  private static final long serialVersionUID = 1L;

  public LockException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    super(cause, errorCode, errorCodeArgs);
  }

  @Override
  public String toString() {
    // Gives the full class name, the US-English coded message and the cause, which prints as
    // "null" when there is none.
    return getClass().getName()
        + ": "
        + this.getLocalizedMessageWithErrorCode(Locale.US)
        + ": "
        + getCause();
  }
}
