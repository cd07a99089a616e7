/*
 * Adjusts the inherited SQL Server dialect's column types and wraps its exception converter.
 */
package com.torneno.rdbms.hb.dialect;

import com.torneno.rdbms.hb.HbSqlExceptionConverter;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.exception.SQLExceptionConverter;

public class AppianSqlServerDialect extends SQLServerDialect {

  public AppianSqlServerDialect() {
    
    // The N types store Unicode text, and "$l" is replaced by the mapped column length.
    registerColumnType(Types.CHAR, "nchar(1)");
    registerColumnType(Types.VARCHAR, "nvarchar($l)");
    registerColumnType(Types.CLOB, "ntext");
    registerColumnType(Types.BLOB, "varbinary(MAX)");
  }
  
  @Override
  public SQLExceptionConverter buildSQLExceptionConverter() {
    // Hibernate's own converter is passed in, so the wrapper can build on its translation.
    return new HbSqlExceptionConverter(super.buildSQLExceptionConverter());
  }
  
}
