/*
 * Checks that the dialect resolver, given the metadata of a live test-database connection, chooses
 * the MySQL dialect class.
 */
package com.torneno.rdbms.hb.dialect;

import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;

import java.sql.Connection;

import org.junit.Test;

public class AppianDialectResolverTest {

  @Test
  public void mysqlProtocolConnectionResolvesToTheMySqlDialect() throws Exception {
    try (Connection conn = TestDb.connect()) {
      assertTrue(new AppianDialectResolver().resolveDialect(conn.getMetaData()) instanceof AppianMySQLDialect);
    }
  }
}
