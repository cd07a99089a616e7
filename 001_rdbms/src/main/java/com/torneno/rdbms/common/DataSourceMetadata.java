/*
 * Captures the database product name and version, the driver name and version, the URL and the
 * user name that a JDBC DatabaseMetaData reports, and renders them in toString.
 */
package com.torneno.rdbms.common;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * What a data source's connection reports about the database and the driver.
 */
public class DataSourceMetadata {
  private final String databaseProductName;
  private final String databaseProductVersion;
  private final String driverName;
  private final String driverVersion;
  private final String url;
  private final String userName;

  /**
   * Reads all six values at once into strings, so the object keeps working after its connection is
   * closed; any SQLException from the metadata propagates and no object is created.
   */
  public DataSourceMetadata(DatabaseMetaData md) throws SQLException {
    this.databaseProductName = md.getDatabaseProductName();
    this.databaseProductVersion = md.getDatabaseProductVersion();
    this.driverName = md.getDriverName();
    this.driverVersion = md.getDriverVersion();
    this.url = md.getURL();
    this.userName = md.getUserName();
  }

  @Override
  public String toString() {
    return "DataSourceMetadata[database=" + databaseProductName + " " + databaseProductVersion
      + ", driver=" + driverName + " " + driverVersion + ", url=" + url + ", user=" + userName + "]";
  }
}
