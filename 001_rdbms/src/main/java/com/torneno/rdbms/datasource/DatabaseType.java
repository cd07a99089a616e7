/*
 * Enumerates the supported database types, each pairing the display name used in XML binding with
 * the JDBC driver class name, plus a lookup that maps display text back to a constant.
 */
package com.torneno.rdbms.datasource;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "databaseType")
@XmlEnum
public enum DatabaseType {

  @XmlEnumValue(value = "DB2") DB2("DB2", "com.ibm.db2.jcc.DB2Driver"),

  @XmlEnumValue(value = "MySQL") MYSQL("MySQL", "com.mysql.jdbc.Driver"),

  @XmlEnumValue(value = "Oracle") ORACLE("Oracle", "oracle.jdbc.driver.OracleDriver"),

  @XmlEnumValue(value = "SQL Server") SQLSERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver");

  private String displayName;
  private String driverClassName;

  DatabaseType(String displayName, String driverClassName) {
    this.displayName = displayName;
    this.driverClassName = driverClassName;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Case-insensitive linear scan over every constant, e.g. "sql server" returns SQLSERVER;
   * unmatched or null input returns null, because equalsIgnoreCase is false for null.
   */
  public static DatabaseType getDatabaseTypeFromDisplayName (String databaseTypeDisplayName) {
    for (DatabaseType databaseType : DatabaseType.values()) {
      if (databaseType.getDisplayName().equalsIgnoreCase(databaseTypeDisplayName)) {
        return databaseType;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return displayName;
  }
}
