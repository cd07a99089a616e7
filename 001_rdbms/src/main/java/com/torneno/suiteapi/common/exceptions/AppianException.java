/*
 * Checked exception base class that carries no message or cause.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Checked base exception.
 */
public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  public AppianException() {
  }
}
