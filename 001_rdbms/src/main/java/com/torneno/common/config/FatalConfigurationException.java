/*
 * Unchecked exception that carries the underlying cause together with an error code for a
 * configuration failure that stops start-up.
 */
package com.torneno.common.config;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A configuration failure the program cannot start with.
 */
public class FatalConfigurationException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  public FatalConfigurationException(Throwable cause, ErrorCode errorCode) {
    super(cause, errorCode);
  }
}
