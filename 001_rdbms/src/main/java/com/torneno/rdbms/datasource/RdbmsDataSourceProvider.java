/*
 * Resolves a name to a DataSource by fetching its stored DataSourceInfo from DataSourceService
 * and, when one exists, building a DataSource from it with DataSourceFactory.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.sql.DataSource;

public class RdbmsDataSourceProvider implements DataSourceProvider {

  private static final AppianLogger LOG = AppianLogger.getLogger(RdbmsDataSourceProvider.class);
  private DataSourceService dataSourceService;
  private DataSourceFactory dataSourceFactory;

  public RdbmsDataSourceProvider (DataSourceService dataSourceService, DataSourceFactory dataSourceFactory) {
    this.dataSourceService = dataSourceService;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public Optional<DataSource> get(String name) {
    // A null name fails fast with NullPointerException before the service is called.
    Preconditions.checkNotNull(name);

    Optional<DataSourceInfo> dataSourceInfo = dataSourceService.getByName(name);

    if (dataSourceInfo.isPresent()) {
      LOG.debug("Data source [" + name + "] found in " + getClass());
      // Nothing here caches the result, so each successful lookup asks the factory for a
      // DataSource again.
      return Optional.of(dataSourceFactory.create(dataSourceInfo.get()));
    } else {
      LOG.debug("Data source [" + name + "] not found in " + getClass());
      return Optional.empty();
    }
  }
}
