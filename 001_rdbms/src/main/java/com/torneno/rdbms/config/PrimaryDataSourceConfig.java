/*
 * Initializes the primary data source while configuration is being finished. It reads the primary
 * data source key and manager from DataConfiguration, then calls initialize() on the manager to
 * get its metadata, and logs the result. Any exception along the way, including one from the
 * configuration lookup, is rethrown as a FatalConfigurationException with the primary data source
 * configuration error code.
 */
package com.torneno.rdbms.config;

import com.torneno.common.config.ConfigObject;
import com.torneno.common.config.FatalConfigurationException;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.common.DataSourceMetadata;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.apache.log4j.Logger;

public class PrimaryDataSourceConfig extends ConfigObject {

  private static final Logger LOG = Logger.getLogger(PrimaryDataSourceConfig.class);

  @Override
  public void finish() throws Exception {
    try {
      DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
      String dsKey = dc.getPrimaryDataSourceKey();
      // Retrieve the data source manager for our data store
      DataSourceManager dsm = dc.getPrimaryDataSourceManager();
      if (LOG.isInfoEnabled()) {
        LOG.info("Validating and initializing the Appian data source: " + dsKey);
      }
      // Validate and initialize the data source
      DataSourceMetadata md = dsm.initialize();
      if (LOG.isInfoEnabled()) {
        LOG.info("Appian data source: " + dsKey + " " + md);
      }
      // The dialect class name and the full schema text are fetched only when debug logging is on,
      // so getSchema() is not called otherwise.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Hibernate dialect: " + dsm.getDialectClassName());
        LOG.debug("Hibernate schema:\n" + dsm.getSchema());
      }

    } catch (Exception e) {
      throw new FatalConfigurationException(e, ErrorCode.RDBMS_PRIMARY_DATA_SOURCE_CONFIGURATION_ERROR);
    }
  }
}
