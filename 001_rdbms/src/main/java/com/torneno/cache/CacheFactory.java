package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the caches of this process; each cache lives in memory.
 */
public class CacheFactory {

  public Cache createCache(String name) {
    return new InMemoryCache(name);
  }

  private static final class InMemoryCache implements Cache {
    private final String name;
    // ConcurrentHashMap takes no null values; a null is kept under this marker.
    private static final Object NULL_VALUE = new Object();
    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    InMemoryCache(String name) {
      this.name = name;
    }

    @Override
    public boolean containsKey(String key) {
      return entries.containsKey(key);
    }

    @Override
    public Object get(String key) {
      Object value = entries.get(key);
      return value == NULL_VALUE ? null : value;
    }

    @Override
    public void put(String key, Object value) {
      entries.put(key, value == null ? NULL_VALUE : value);
    }

    @Override
    public void remove(String key) {
      entries.remove(key);
    }

    @Override
    public void clear() {
      entries.clear();
    }

    @Override
    public String toString() {
      return "Cache[" + name + "]";
    }
  }
}
