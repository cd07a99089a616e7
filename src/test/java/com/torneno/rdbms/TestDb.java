/*
 * Loads the shipped primary settings from the classpath and offers them as a whole, as the URL
 * alone, or as a new JDBC connection.
 */
package com.torneno.rdbms;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The primary data source's connection settings as the program ships them (hibernate.Primary.properties).
 */
public final class TestDb {
  private TestDb() {}

  public static Properties settings() {
    Properties props = new Properties();
    // A missing resource or a read error becomes IllegalStateException, so tests stop at once
    // instead of running with empty settings.
    try (InputStream in = TestDb.class.getResourceAsStream("/hibernate.Primary.properties")) {
      props.load(in);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return props;
  }

  public static String url() {
    return settings().getProperty("hibernate.connection.url");
  }

  /**
   * Each call rereads the properties and opens a new connection, which the caller must close.
   */
  public static Connection connect() throws SQLException {
    Properties props = settings();
    return DriverManager.getConnection(props.getProperty("hibernate.connection.url"),
        props.getProperty("hibernate.connection.username"), props.getProperty("hibernate.connection.password"));
  }
}
