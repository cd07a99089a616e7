/*
 * Memoizes lookups from a wrapped DataSourceProvider in a DataSourceCache, keyed by data source
 * name.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.sql.DataSource;

public class CachedDataSourceProvider implements DataSourceProvider {
  private static final AppianLogger LOG = AppianLogger.getLogger(CachedDataSourceProvider.class);
  private DataSourceCache dataSourceCache;
  private DataSourceProvider dataSourceProvider;

  public CachedDataSourceProvider(DataSourceCache dataSourceCache, DataSourceProvider dataSourceProvider) {
    this.dataSourceCache = dataSourceCache;
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public Optional<DataSource> get(String name) {
    // A null name throws NullPointerException before the cache is touched.
    Preconditions.checkNotNull(name);
    // containsKey is checked rather than the cached value because empty results are cached too. If
    // the wrapped provider returns empty for "ds1", later calls for "ds1" return that empty
    // Optional without asking the provider again.
    if (dataSourceCache.containsKey(name)) {
      Optional<DataSource> dataSource = dataSourceCache.get(name);
      if (dataSource.isPresent()) {
        LOG.debug("Data source [" + name + "] found in " + this.getClass());
      } else {
        // An empty result from the provider is cached as well
        LOG.debug("Data source [" + name + "] found in cache, but returned empty");
      }
      return dataSource;
    }
    LOG.debug("Data source [" + name + "] not found in cache. Looking for it in "
        + dataSourceProvider.getClass());
    Optional<DataSource> dataSource = dataSourceProvider.get(name);
    dataSourceCache.put(name, dataSource);
    return dataSource;
  }

}
