/*
 * Lets a thread temporarily substitute pending DataSourceInfo definitions for those served by a
 * delegate provider. callWithOverrides installs a name-keyed map of overrides in a ThreadLocal for
 * the duration of a Callable, and get consults that map before the delegate while it is set.
 * Outside such a call, get simply forwards to the delegate.
 */
package com.torneno.rdbms.datasource;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ThreadLocalPendingDataSourceProvider implements DataSourceProvider {

  private static final Logger LOG = Logger.getLogger(ThreadLocalPendingDataSourceProvider.class);

  private final ThreadLocal<Map<String, DataSourceInfo>> overridesThreadLocal;
  private final DataSourceService dataSourceService;
  private final DataSourceProvider delegateProvider;
  private final DataSourceFactory dataSourceFactory;

  public ThreadLocalPendingDataSourceProvider(
      DataSourceService dataSourceService,
      DataSourceProvider delegateProvider,
      DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
    this.overridesThreadLocal = new ThreadLocal<>();
    this.delegateProvider = delegateProvider;
    this.dataSourceService = dataSourceService;
  }

  /**
   * A null list runs the callable without touching the thread-local, so lookups keep going
   * straight to the delegate.
   */
  public <T> T callWithOverrides(List<DataSourceInfo> overrides, Callable<T> callable) throws Exception {
    if (overrides == null) {
      return callable.call();
    }

    // The previous map is saved and restored in finally, so nested calls unwind correctly and an
    // exception never leaves overrides installed on the thread.
    Map<String, DataSourceInfo> current = overridesThreadLocal.get();
    try {
      // Collectors.toMap throws IllegalStateException if two overrides share a name, before the
      // callable runs.
      overridesThreadLocal.set(
          overrides.stream()
              .collect(Collectors.toMap(
                  DataSourceInfo::getName,
                  Function.identity()
              ))
      );

      return callable.call();
    } finally {
      overridesThreadLocal.set(current);
    }
  }

  @Override
  public Optional<DataSource> get(String name) {
    Map<String, DataSourceInfo> overrides = overridesThreadLocal.get();
    if (overrides == null) {
      return delegateProvider.get(name);
    }

    // check override
    DataSourceInfo override = overrides.get(name);
    if (override != null) {
      return Optional.of(dataSourceFactory.create(override));
    }

    // if no override, check the delegate provider
    Optional<DataSource> providedByDelegate = delegateProvider.get(name);
    if (!providedByDelegate.isPresent()) {
      return Optional.empty();
    }

    // check DataSourceService
    Optional<DataSourceInfo> fromService = dataSourceService.getByName(name);
    if (!fromService.isPresent()) {
      return providedByDelegate;
    }

    // check if overrides contains the same uuid as the one fetched from DataSourceService
    String uuidFromService = fromService.get().getUuid();
    Optional<DataSourceInfo> anyOverrideForService = overrides.values().stream()
        .filter(dataSourceInfo -> uuidFromService.equals(dataSourceInfo.getUuid()))
        .findFirst();
    if (anyOverrideForService.isPresent()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DataSource with name " + name + " exists on system but is overridden by datasource " + anyOverrideForService.get().getUuid());
      }
      return Optional.empty();
    }

    // if no overrides were found, return from the delegate provider
    return providedByDelegate;
  }
}
