/*
 * Servlet context listener that closes the primary data source manager when the web application
 * shuts down and does nothing at startup.
 */
package com.torneno.rdbms.config;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.suite.cfg.ConfigurationFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PrimaryDataSourceShutdown implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Do nothing
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    // Returns early when no primary data source is configured, so close() runs only on a
    // configured manager.
    if (!dc.isPrimaryDataSourceConfigured()) {
      return;
    }
    DataSourceManager dsm = dc.getPrimaryDataSourceManager();
    dsm.close();
  }
}
