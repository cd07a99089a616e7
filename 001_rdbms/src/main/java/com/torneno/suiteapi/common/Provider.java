package com.torneno.suiteapi.common;

/**
 * Supplies an instance of T each time it is asked for one.
 */
public interface Provider<T> {
  /**
   * Callers should ask again rather than keep the result.
   */
  T get();
}
