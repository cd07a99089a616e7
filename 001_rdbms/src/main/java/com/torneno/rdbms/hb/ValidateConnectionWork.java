/*
 * Hibernate JDBC work that checks a connection by listing its catalogs and, on success, captures
 * the database metadata. Failures are stored instead of thrown, so callers read isValid,
 * getException and getDataSourceMetadata after the work has run.
 */
package com.torneno.rdbms.hb;

import com.torneno.rdbms.common.DataSourceMetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class ValidateConnectionWork implements org.hibernate.jdbc.Work {

  private DataSourceMetadata md;
  private SQLException exception;

  @Override
  public void execute(Connection connection) throws SQLException {
    try {
      DatabaseMetaData dbMd = connection.getMetaData();
      dbMd.getCatalogs().close(); // a quick and cheap test of connectivity to the underlying database
      md = new DataSourceMetadata(dbMd);
      // Clears any failure left from an earlier run of this same instance.
      exception = null;
    } catch (SQLException e) {
      exception = e;
    }
  }

  public DataSourceMetadata getDataSourceMetadata() {
    return md;
  }

  public boolean isValid() {
    return exception == null;
  }

  public SQLException getException() {
    return exception;
  }
}
