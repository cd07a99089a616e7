/*
 * Maps JDBC database metadata to one of four shared dialect instances. It tries the database
 * product name first, then substrings of the connection URL. If neither matches, it returns null,
 * and Hibernate's standard resolution is used instead.
 */
package com.torneno.rdbms.hb.dialect;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.resolver.AbstractDialectResolver;

/**
 * Guesses what database Hibernate is using, and returns the appropriate Dialect. 
 */
public class AppianDialectResolver extends AbstractDialectResolver {

  private static final Logger LOG = Logger.getLogger(AppianDialectResolver.class);
  
  /**
   * Single shared instances, so every resolution of the same database returns the same dialect
   * object.
   */
  static Dialect MYSQL = new AppianMySQLDialect();
  static Dialect ORACLE = new AppianOracleDialect();
  static Dialect SQLSERVER = new AppianSqlServerDialect();
  static Dialect DB2 = new AppianDb2Dialect();
  
  protected Dialect resolveDialectInternal(DatabaseMetaData md) throws SQLException {
    Dialect result = null;
    // Matching is exact for MySQL and Oracle but by prefix for SQL Server and DB2, so a name such
    // as "DB2/xyz" still resolves to DB2.
    String name = md.getDatabaseProductName();
    
    if (name != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("resolving dialect using DB name: [" + name + "]");
      }
      if(name.equals("MySQL")) {
        result = MYSQL;
      }
      else if(name.equals("Oracle")) {
        result = ORACLE;
      }
      else if(name.startsWith("Microsoft SQL Server")) {
        result = SQLSERVER;
      }
      else if(name.startsWith("DB2/")) { 
        return DB2;
      }
    }
    
    // The URL is read even when the name already resolved, so it can appear in the log message
    // below.
    String url = md.getURL();
    
    // if we couldn't determine the database using the product name, lets try the url
    if (result == null && url != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("resolving dialect using DB URL: [" + url + "]");
      }
      result = resolveByUrl(url);
    }
    
    if (LOG.isInfoEnabled()) {
      if (result != null) {
        LOG.info("using resolved dialect [" + result.getClass().getName() + "]");
      }
      else {
        LOG.info("couldn't resolve dialect; defaulting to Hibernate standard resolution. dbName=" + name + ", dbUrl=" + url);
      }
    }
    return result;
  }
  
  public static Dialect resolveByUrl(String url) {
    if(StringUtils.contains(url, ":sqlserver:"))
      return SQLSERVER;
    else if(StringUtils.contains(url, ":oracle:"))
      return ORACLE;
    else if(StringUtils.contains(url, ":mysql:"))
      return MYSQL;
    else if(StringUtils.contains(url, ":db2:"))
      return DB2;
    else
      return null;
  }

}
