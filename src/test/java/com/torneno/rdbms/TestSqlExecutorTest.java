/*
 * Runs SQL scripts through TestSqlExecutor against a freshly created business data source. Rows
 * are read back over a direct connection to the primary database, and the test checks that a
 * script failing partway leaves the earlier result unchanged.
 */
package com.torneno.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceTestContext;
import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class TestSqlExecutorTest {

  @Test
  public void scriptRunsAgainstTheNamedDataSourceAndAFailureRollsItAllBack() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    DataSourceService service = ctx.getBean(DataSourceService.class);
    ThreadLocalPendingDataSourceProvider provider = ctx.getBean(ThreadLocalPendingDataSourceProvider.class);
    // The nanoTime suffix keeps the name unique, so definitions left from earlier runs cannot
    // collide with it.
    String name = "test-sql-" + System.nanoTime();
    Long id = service.create(DataSourceTestContext.definition(name, null, null));

    new TestSqlExecutor(name, provider, getClass()).runSql("sql/test-sql-executor.sql", ";");
    assertEquals("1:one,2:two", rows());
    try {
      // This script hits a duplicate key. The rows still reading '1:one,2:two' afterwards show
      // that none of its statements were kept.
      new TestSqlExecutor(name, provider, getClass()).runSql("sql/test-sql-executor-fails.sql", ";");
      fail("a duplicate key passed");
    } catch (SQLException expected) {
      assertEquals("1:one,2:two", rows());
    }
    service.delete(id);
  }

  /**
   * Reads through TestDb, so the check holds only when the named data source reaches that same
   * database. GROUP_CONCAT ordered by id turns rows (1,'one') and (2,'two') into '1:one,2:two'.
   */
  private static String rows() throws Exception {
    try (Connection c = TestDb.connect();
        ResultSet rs = c.createStatement().executeQuery(
            "SELECT GROUP_CONCAT(CONCAT(id, ':', label) ORDER BY id) FROM test_sql_executor")) {
      rs.next();
      return rs.getString(1);
    }
  }
}
