/*
 * Asks a list of DataSourceProviders in order for a named data source and returns the first
 * present result.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

public class CompositeDataSourceProvider implements DataSourceProvider {
  private static final AppianLogger LOG = AppianLogger.getLogger(CompositeDataSourceProvider.class);
  private final List<DataSourceProvider> providers;

  public CompositeDataSourceProvider(List<DataSourceProvider> providers) {
    this.providers = providers;
  }

  @Override
  public Optional<DataSource> get(String name) {
    // A null name throws NullPointerException.
    Preconditions.checkNotNull(name);
    // Later providers are not asked once one returns a data source; an empty provider list yields
    // Optional.empty().
    for (DataSourceProvider provider : providers) {
      Optional<DataSource> dataSource = provider.get(name);
      if (dataSource.isPresent()) {
        LOG.debug("Data source [" + name + "] found in " + provider.getClass());
        return dataSource;
      }
    }
    LOG.debug("Data source [" + name + "] not found in any of the providers");
    return Optional.empty();
  }
}
