/*
 * Verifies that suspendCurrentTransactionAndRun runs its work with no transaction on the manager
 * and then gives the caller back its own transaction. Two rows go into a scratch table through a
 * data source from the shared factory. Row 1 is written in a transaction that is then rolled back,
 * and row 2 inside the suspended section, so only row 2 may remain.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torneno.rdbms.TestDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class TransactionManagerHelperTest {

  @Test
  public void workRunsOutsideTheCurrentTransactionWhichIsResumedAfter() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS test_outside_txn (id INT)");
      // Emptying the table first keeps the final GROUP_CONCAT exact; a row left by an earlier run
      // would turn "2" into something like "2,2".
      st.execute("DELETE FROM test_outside_txn");
    }
    DataSource dataSource = ctx.getBean(DataSourceFactory.class).create(definition("test-txn", null, null));
    TransactionManager tm = ctx.getBean(TransactionManager.class);

    tm.begin();
    Transaction outer = tm.getTransaction();
    insert(dataSource, 1);
    String result = TransactionManagerHelper.suspendCurrentTransactionAndRun(() -> {
      assertNull(tm.getTransaction());
      insert(dataSource, 2);
      return "done";
    });
    assertEquals("done", result);
    assertSame(outer, tm.getTransaction());
    // The rollback undoes row 1, which was written in the outer transaction, so reading back
    // exactly "2" shows that row 2 was written outside it.
    tm.rollback();

    try (Connection c = TestDb.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT GROUP_CONCAT(id) FROM test_outside_txn")) {
      rs.next();
      assertEquals("2", rs.getString(1));
    }
  }

  private static void insert(DataSource dataSource, int id) throws Exception {
    try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO test_outside_txn VALUES (" + id + ")");
    }
  }
}
