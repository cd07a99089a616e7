/*
 * Tests the schema operations of a data source manager that maps only SchemaItem and no DAOs:
 * drop-and-create, drop, create, validation and DDL text, plus running a SQL script as work in a
 * transaction. Results are checked with plain JDBC connections from TestDb. JUnit builds a fresh
 * instance for each test, so each test gets its own manager, and tearDown closes it.
 */
package com.torneno.rdbms.hb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.common.schema.SchemaManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Schema jobs without a changelog (hbm2ddl) on the primary data source's database, limited to the
 * table of SchemaItem.
 */
public class SchemaJobsTest {
  /**
   * The one-class set limits every schema job to the test_schema_item table. The empty map means
   * no DAOs are registered.
   */
  private final DataSourceManagerHbImpl dsm = new DataSourceManagerHbImpl("jdbc/Primary",
      Collections.<Class<?>>singleton(SchemaItem.class), Collections.<Class<?>, Class<?>>emptyMap());

  @After
  public void tearDown() {
    dsm.close();
  }

  @Test
  public void dropCreateSchemaEmptiesTheTableAndInitializes() throws Exception {
    // The first drop-and-create makes sure the table exists before the insert.
    dsm.dropCreateSchema();
    try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
      st.executeUpdate("INSERT INTO test_schema_item (name) VALUES ('a')");
    }
    // The second drop-and-create must drop the table holding the inserted row, so the count below
    // is 0.
    dsm.dropCreateSchema();
    try (Connection c = TestDb.connect(); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM test_schema_item")) {
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
  }

  @Test
  public void validationFailsWithoutTheTableAndPassesOnceCreated() throws Exception {
    SchemaManager sm = dsm.getSchemaManager();
    // Dropping first makes the check start without the table, whatever earlier tests left behind.
    sm.dropSchema();
    assertFalse(sm.isSchemaValid());
    sm.createSchema();
    // There is no assertion here: the test passes if validation does not throw.
    sm.validateSchema();
  }

  @Test
  public void ddlTextCreatesAndDropsTheMappedTable() {
    // The plain schema text holds only create statements. The drop-create text also begins with a
    // conditional drop.
    String create = dsm.getSchema();
    assertTrue(create, create.contains("create table test_schema_item"));
    assertFalse(create, create.contains("drop table"));
    String dropCreate = dsm.getSchemaManager().getSchemaDropCreateDdl();
    assertTrue(dropCreate, dropCreate.contains("drop table if exists test_schema_item"));
  }

  @Test
  public void sqlScriptWorkSkipsCommentsAndEmptyStatementsAndKeepsLiterals() throws Exception {
    dsm.dropCreateSchema();
    // The script contains line comments, a semicolon inside a quoted literal, an empty statement
    // (";;") and a trailing block comment.
    dsm.workInTransaction(new ExecuteSqlWork("-- first\nINSERT INTO test_schema_item (name) VALUES ('a;b');\n"
        + "-- second\nINSERT INTO test_schema_item (name) VALUES ('c');;\n/* done */"));
    try (Connection c = TestDb.connect(); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(name ORDER BY id) FROM test_schema_item")) {
      rs.next();
      // "a;b,c" shows the quoted semicolon did not split a statement and each insert ran once.
      // GROUP_CONCAT joins the names in id order with its default comma.
      assertEquals("a;b,c", rs.getString(1));
    }
  }
}
