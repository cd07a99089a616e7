/*
 * Checks two things. First, a DataConfiguration built from a URL, user and password registers an
 * in-memory primary data source under a 'memoryDs.' key, and that data source initializes against
 * MySQL with the matching dialect. Second, removing an in-memory definition does not free its key
 * to be issued again.
 */
package com.torneno.rdbms.config;

import static org.junit.Assert.assertNotEquals;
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
      // The dialect check holds only when the shipped settings reach a MySQL-compatible server.
      assertTrue(dsm.getDialectClassName(), dsm.getDialectClassName().endsWith("AppianMySQLDialect"));
    } finally {
      // Closing and removing in finally keeps the in-memory definition from leaking into other
      // tests, even when an assert fails.
      dsm.close();
      DataSourceConfigHelper.removeInMemoryDataSource(dc.getPrimaryDataSourceKey());
    }
  }

  @Test
  public void aKeyIsNotIssuedAgainAfterARemoval() {
    String first = DataSourceConfigHelper.defineInMemoryDataSource("jdbc:mysql://localhost/a", "u", "p");
    String second = DataSourceConfigHelper.defineInMemoryDataSource("jdbc:mysql://localhost/b", "u", "p");
    DataSourceConfigHelper.removeInMemoryDataSource(first);
    String third = DataSourceConfigHelper.defineInMemoryDataSource("jdbc:mysql://localhost/c", "u", "p");
    // If keys were derived from the number of live entries, removing the first would make the
    // third repeat the second; this assert rules that out.
    assertNotEquals(second, third);
    DataSourceConfigHelper.removeInMemoryDataSource(second);
    DataSourceConfigHelper.removeInMemoryDataSource(third);
  }
}
