/*
 * Checks that a MySQL query stopped by its JDBC timeout comes out of the manager as a Hibernate
 * JDBCException carrying the dialect's timeout message.
 */
package com.torneno.rdbms.hb.dialect;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.rdbms.hb.DaoTestSupport;

import java.sql.Statement;

import org.hibernate.JDBCException;
import org.junit.Test;

public class AppianMySQLDialectTest extends DaoTestSupport {

  @Test
  public void queryPastItsTimeoutBecomesTheTimeoutError() {
    try {
      dsm.workInTransaction(conn -> {
        try (Statement st = conn.createStatement()) {
          // The timeout is 1 second and sleep(3) runs for 3 seconds, so the query cannot finish in
          // time.
          st.setQueryTimeout(1);
          st.executeQuery("select sleep(3)");
        }
      });
      // Reached only if no exception was thrown, meaning the timeout did not stop the query.
      fail("the query finished");
    } catch (JDBCException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("This query did not finish within the timeout period"));
    }
  }
}
