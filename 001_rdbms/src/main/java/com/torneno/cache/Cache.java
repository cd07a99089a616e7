package com.torneno.cache;

/**
 * A named cache of values by string key.
 */
public interface Cache {

  /**
   * Whether null keys or values are accepted is left to each implementation.
   */
  boolean containsKey(String key);

  Object get(String key);

  void put(String key, Object value);

  void remove(String key);

  void clear();
}
