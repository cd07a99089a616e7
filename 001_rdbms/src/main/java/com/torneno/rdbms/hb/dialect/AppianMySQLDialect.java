package com.torneno.rdbms.hb.dialect;

import com.torneno.rdbms.hb.HbSqlExceptionConverter;

import java.sql.Types;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.exception.SQLExceptionConverter;

public class AppianMySQLDialect extends MySQL5InnoDBDialect {

  public AppianMySQLDialect() {
    // Map both BIT and BOOLEAN to MySQL's boolean column type instead of the default bit mapping.
    registerColumnType(Types.BIT, "boolean");
    // BOOLEAN is registered as well, so both JDBC types create the same column type.
    registerColumnType(Types.BOOLEAN, "boolean");
  }
  
  @Override
  public SQLExceptionConverter buildSQLExceptionConverter() {
    // Wraps the converter that MySQL5InnoDBDialect builds rather than replacing it.
    return new HbSqlExceptionConverter(super.buildSQLExceptionConverter());
  }
}
