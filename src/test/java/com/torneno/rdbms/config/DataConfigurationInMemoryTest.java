package com.torneno.rdbms.config;

import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.hb.DataSourceConfigHelper;

import java.util.Properties;

import org.junit.Test;

public class DataConfigurationInMemoryTest {

  @Test
  public void inMemoryPrimaryFromAMySqlUrlInitializes() throws Exception {
    Properties db = TestDb.settings();
    DataConfiguration dc = new DataConfiguration(db.getProperty("hibernate.connection.url"),
        db.getProperty("hibernate.connection.username"), db.getProperty("hibernate.connection.password"));
    assertTrue(dc.getPrimaryDataSourceKey().startsWith("memoryDs."));
    DataSourceManager dsm = dc.getPrimaryDataSourceManager();
    try {
      String md = String.valueOf(dsm.initialize());
      assertTrue(md, md.contains("MySQL"));
      assertTrue(dsm.getDialectClassName(), dsm.getDialectClassName().endsWith("AppianMySQLDialect"));
    } finally {
      dsm.close();
      DataSourceConfigHelper.removeInMemoryDataSource(dc.getPrimaryDataSourceKey());
    }
  }
}
