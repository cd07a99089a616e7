package com.torneno.cache;

/**
 * Entry point to the caches of this process.
 */
public final class CacheManager {

  /**
   * Created when the class loads; every caller shares this instance and its one factory.
   */
  private static final CacheManager INSTANCE = new CacheManager();

  private final CacheFactory cacheFactory = new CacheFactory();

  private CacheManager() {
  }

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public CacheFactory getCacheFactory() {
    return cacheFactory;
  }
}
