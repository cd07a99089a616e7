/*
 * Checks that the registered insert and update generators replace column values prefixed "java:"
 * or "sql:" with values evaluated while SQL is generated, the sql ones run against the test
 * database. Setup opens one connection, picks the Liquibase database for it and registers both
 * generators on the shared factory, so every test generates through them.
 */
package com.torneno.rdbms.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import com.torneno.rdbms.TestDb;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.UpdateStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppianSqlGeneratorsTest {
  private static Connection conn;
  private static Database db;

  @BeforeClass
  public static void connect() throws Exception {
    conn = TestDb.connect();
    db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
    // Registration goes on the factory singleton, so it must happen before any generateSql call
    // here and lasts beyond this class.
    SqlGeneratorFactory.getInstance().register(new AppianInsertGenerator());
    SqlGeneratorFactory.getInstance().register(new AppianUpdateGenerator());
  }

  @AfterClass
  public static void close() throws Exception {
    conn.close();
  }

  @Test
  public void insertEvaluatesJavaAndSqlValuesAgainstTheDatabase() {
    long before = System.currentTimeMillis();
    InsertStatement insert = new InsertStatement(null, "t_gen")
        .addColumnValue("ts", "java:System.currentTimeMillis()")
        .addColumnValue("name", "sql:SELECT CONCAT('a', 'b');")
        .addColumnValue("num", "sql:class:java.lang.Integer:SELECT 40 + 2")
        .addColumnValue("plain", "kept");
    Sql[] sql = SqlGeneratorFactory.getInstance().generateSql(insert, db);

    assertEquals(1, sql.length);
    String text = sql[0].toSql();
    // "ab" comes from CONCAT and 42 from 40 + 2, while the unprefixed "kept" passes through quoted
    // as given.
    assertTrue(text, text.contains("'ab'") && text.contains("42") && text.contains("'kept'"));
    // The test expects the evaluated Long to be written back into the statement's own column map.
    long ts = (Long) insert.getColumnValues().get("ts");
    assertTrue(ts >= before && ts <= System.currentTimeMillis());
  }

  @Test
  public void updateEvaluatesNewValues() {
    UpdateStatement update = new UpdateStatement(null, "t_gen").addNewColumnValue("name", "sql:SELECT UPPER('x')");
    String text = SqlGeneratorFactory.getInstance().generateSql(update, db)[0].toSql();
    assertTrue(text, text.contains("'X'"));
  }

  @Test(expected = UnsupportedOperationException.class)
  public void unsupportedJavaExpressionIsRefused() {
    // "new Object()" is a java expression the generator is expected to refuse.
    SqlGeneratorFactory.getInstance().generateSql(new InsertStatement(null, "t_gen").addColumnValue("a", "java:new Object()"), db);
  }
}
