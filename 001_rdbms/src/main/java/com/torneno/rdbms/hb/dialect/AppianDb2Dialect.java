package com.torneno.rdbms.hb.dialect;

import com.torneno.rdbms.hb.HbSqlExceptionConverter;

import org.hibernate.dialect.DB2Dialect;
import org.hibernate.exception.SQLExceptionConverter;

/**
 * DB2 dialect whose SQL exceptions pass through HbSqlExceptionConverter.
 */
public class AppianDb2Dialect extends DB2Dialect {

  @Override
  public SQLExceptionConverter buildSQLExceptionConverter() {
    // Wraps the converter that DB2Dialect builds rather than replacing it.
    return new HbSqlExceptionConverter(super.buildSQLExceptionConverter());
  }
}
