package com.torneno.common.search;

/**
 * Thrown when the search index cannot be read or written.
 */
public class SearchEngineException extends Exception {
  /**
   * Fixed so the serialized form does not depend on the class layout.
   */
  private static final long serialVersionUID = 1L;

  public SearchEngineException(String message, Throwable cause) {
    super(message, cause);
  }
}
