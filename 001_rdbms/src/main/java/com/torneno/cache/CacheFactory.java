/*
 * Hands out caches that keep their entries in a concurrent hash map. Each call to createCache
 * returns a new, empty cache that shares nothing with earlier ones.
 */
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the caches of this process; each cache lives in memory.
 */
public class CacheFactory {

  /**
   * The name is ignored, so two calls with the same name still give two separate caches.
   */
  public Cache createCache(String name) {
    return new InMemoryCache();
  }

  private static final class InMemoryCache implements Cache {
    /**
     * ConcurrentHashMap refuses nulls, so a null key, or a null value given to put, throws
     * NullPointerException.
     */
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    @Override
    public boolean containsKey(String key) {
      return entries.containsKey(key);
    }

    @Override
    public Object get(String key) {
      return entries.get(key);
    }

    @Override
    public void put(String key, Object value) {
      entries.put(key, value);
    }

    @Override
    public void remove(String key) {
      entries.remove(key);
    }

    @Override
    public void clear() {
      entries.clear();
    }
  }
}
