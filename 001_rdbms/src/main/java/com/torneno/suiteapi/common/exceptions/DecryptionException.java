package com.torneno.suiteapi.common.exceptions;

/**
 * Thrown when an encrypted value cannot be decrypted.
 */
public class DecryptionException extends RuntimeException {
  /**
   * This is unchecked, so callers of decrypt need not declare it.
   */
  private static final long serialVersionUID = 1L;

  public DecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
