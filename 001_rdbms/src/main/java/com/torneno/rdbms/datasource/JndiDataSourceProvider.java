/*
 * Looks up a DataSource by name in a DataSourceRegistry and returns it wrapped in an Optional,
 * logging at debug level whether it was found.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.sql.DataSource;

public class JndiDataSourceProvider implements DataSourceProvider {

  private static final AppianLogger LOG = AppianLogger.getLogger(JndiDataSourceProvider.class);

  private DataSourceRegistry dataSourceRegistry;

  public JndiDataSourceProvider(DataSourceRegistry dataSourceRegistry) {
    this.dataSourceRegistry = dataSourceRegistry;
  }

  @Override
  public Optional<DataSource> get(String name) {
    // A null name fails here with NullPointerException before the registry is queried.
    Preconditions.checkNotNull(name);

    // A null from the registry becomes Optional.empty() instead of reaching callers.
    Optional<DataSource> dataSource = Optional.ofNullable(dataSourceRegistry.get(name));

    if (dataSource.isPresent()) {
      LOG.debug("Data source [" + name + "] found in " + getClass());
    } else {
      LOG.debug("Data source [" + name + "] not found in " + getClass());
    }

    return dataSource;
  }
}
