/*
 * Validates every configured data source once the servlet context starts. Spring first injects the
 * composite data source provider and the data store configuration repository. Then each key from
 * DataConfiguration is looked up, and each data source that is found has a connection opened and
 * checked with ValidateConnectionWork. Lookup and validation errors are logged per key, naming the
 * data stores that use that key, and the loop moves on, so one failing data source does not stop
 * the others.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.AppianServletContextListener;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.hb.ValidateConnectionWork;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

public class BusinessDataSourceValidator extends AppianServletContextListener {

  public static final Logger LOG = Logger.getLogger(BusinessDataSourceValidator.class);

  /**
   * Filled by Spring autowiring in contextInitialized0 when the no-argument constructor is used;
   * the test constructor sets both fields directly.
   */
  @Inject
  private CompositeDataSourceProvider compositeDataSourceProvider;

  @Inject
  private DataStoreConfigRepository dataStoreConfigRepository;

  public BusinessDataSourceValidator() {
  }

  @VisibleForTesting
  public BusinessDataSourceValidator(CompositeDataSourceProvider compositeDataSourceProvider,
      DataStoreConfigRepository dataStoreConfigRepository) {
    this.compositeDataSourceProvider = compositeDataSourceProvider;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
  }

  @Override
  protected void contextInitialized0(ServletContextEvent event) {
    // Injection has to run before validateDataSources(), which uses both injected fields.
    SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
    validateDataSources();
  }

  @VisibleForTesting
  void validateDataSources() {
    if (LOG.isInfoEnabled()) {
      LOG.info("Validating data sources.");
    }
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    List<String> datasources = dc.getDataSourceKeys();
    // A null or empty key list means there is nothing to validate.
    if (datasources == null || datasources.isEmpty()) {
      return;
    }
    for (String dsKey : datasources) {
      Optional<DataSource> dataSource;
      try {
        dataSource = compositeDataSourceProvider.get(dsKey);
      } catch (Exception e) {
        LOG.error(getLogMessageForFailedValidation(dsKey) + e.getMessage());
        continue;
      }
      // An empty Optional means no provider knows the key; it is skipped without a log message.
      dataSource.ifPresent(activeDataSource -> {
        // The try-with-resources block closes the connection whether validation passes or throws.
        try (Connection connection = activeDataSource.getConnection()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Validating data source with data source key, " + dsKey);
          }
          ValidateConnectionWork validateConnectionWork = new ValidateConnectionWork();
          validateConnectionWork.execute(connection);
          if (validateConnectionWork.isValid()) {
            if (LOG.isInfoEnabled()) {
              LOG.info("Data source: " + dsKey + " validated successfully.");
            }
          } else {
            // Rethrowing the captured failure sends it to the catch below, so invalid connections
            // and failing connections are logged the same way.
            throw validateConnectionWork.getException();
          }
        } catch (Exception e) {
          LOG.error(getLogMessageForFailedValidation(dsKey) + e.getMessage());
        }
      });
    }
  }

  /**
   * Builds the log prefix. For key jdbc/x used by data stores A and B it yields "Data source:
   * jdbc/x failed validation. The following data stores will be affected: A, B. ", and the caller
   * appends the exception message.
   */
  private String getLogMessageForFailedValidation(String dsKey) {

    StringBuilder stringBuilder = new StringBuilder("Data source: " + dsKey + " failed validation. ");

    String[] affectedDataStores = getDataStoresAffectedList(dsKey);
    if (affectedDataStores.length > 0) {
      stringBuilder.append("The following data stores will be affected: ");
      stringBuilder.append(StringUtils.join(affectedDataStores, ", "));
      stringBuilder.append(". ");
    } else {
      stringBuilder.append("No data stores will be affected. ");
    }

    return stringBuilder.toString();
  }

  private String[] getDataStoresAffectedList(String dataSourceKey) {

    List<String> dataStoreNamesUsingDataSource = Lists.newLinkedList();

    for (PersistedDataStoreConfig persistedDataStoreConfig : dataStoreConfigRepository.getAll()) {
      // Matching is exact and case-sensitive, and names keep the repository's iteration order.
      if (dataSourceKey.equals(persistedDataStoreConfig.getDataSourceKey())) {
        dataStoreNamesUsingDataSource.add(persistedDataStoreConfig.getName());
      }
    }

    return dataStoreNamesUsingDataSource.toArray(new String[dataStoreNamesUsingDataSource.size()]);
  }

  @Override
  protected void contextDestroyed0(ServletContextEvent event) {

  }

}
