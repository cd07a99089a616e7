package com.torneno.rdbms.lb;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.InsertGenerator;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.RawSqlStatement;

/**
 * SQL Generator for Appian Insert statements.
 *
 */
public class AppianInsertGenerator extends InsertGenerator {

  @Override
  public int getPriority() {
    // One above the stock generator so Liquibase selects this one for inserts.
    return super.getPriority() + 1;
  }

  @Override
  public Sql[] generateSql(InsertStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
    // Rewrites "java:" and "sql:" values in place before the stock SQL is built, so the generated
    // insert holds literal results.
    evalColumnValueExpressions(statement.getColumnValues(), database);
    return super.generateSql(statement, database, sqlGeneratorChain);
  }

  /**
   * Mutates columnValues. Values that are not Strings or lack a known prefix are left untouched.
   * Any unsupported Java expression, unknown class or SQL failure throws IllegalArgumentException
   * or UnsupportedOperationException, aborting the statement.
   */
  static void evalColumnValueExpressions(Map<String, Object> columnValues, final Database database) {

    /**
     * Expressions are allowed for values. The syntax is as follows:
     * 
     *  - java: when the expression is a Java expression. Only System.currentTimeMillis() is currently supported.
     *  
     *  - sql: when the expression is a SQL expression. Optionally, the syntax may declare the expected result Java
     *    type using the "class:" sub-tag. 
     *    
     * Examples:
     * java:System.currentTimeMillis()
     * 
     * // java.sql.Timestamp result type
     * sql:class:java.sql.Timestamp:SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1;
     * 
     * // String result type (the default)
     * sql:SELECT 'abc' FROM SYSIBM.SYSDUMMY1;
     */

    /**
     * Evaluate Java expressions. The structure of Java expressions determines when these are evaluated. If the
     * structure is changed in the future to support parameters evaluated at DB time, then evaluation will have to be
     * removed from here and pushed to the StatementExecutor stage.
     */
    @SuppressWarnings("serial")
    Map<String, String> javaToEval = (Map) Maps.filterEntries(columnValues, new Predicate<Map.Entry<String, Object>>() {
      @Override
      public boolean apply(Map.Entry<String, Object> input) {
        Object value = input.getValue();
        return value instanceof String && ((String) value).startsWith("java:");
      }
    });
    // Iterates a filtered view while putting into the backing map; this only replaces values of
    // existing keys, so no entry is added or removed mid-iteration.
    for (Map.Entry<String, String> entry : javaToEval.entrySet()) {
      String javaExpr = entry.getValue().substring("java:".length());
      // TODO: Implement a more flexible Java expression evaluator
      if ("System.currentTimeMillis()".equals(javaExpr)) {
        // The timestamp is taken at generation time, not when the statement later runs.
        columnValues.put(entry.getKey(), System.currentTimeMillis());
      } else {
        throw new UnsupportedOperationException("Unsupported Java expression: " + entry.getValue());
      }
    }

    /**
     * Evaluate SQL expressions. The structure of SQL expressions determines when these are evaluated. If the
     * structure is changed in the future to support parameters evaluated at DB time, then evaluation will have to be
     * push from here to the StatementExecutor stage. That kind of change would require re-ordering some of the code
     * above.
     */
    @SuppressWarnings("serial")
    Map<String, String> sqlToEval = (Map) Maps.filterEntries(columnValues, new Predicate<Map.Entry<String, Object>>() {
      @Override
      public boolean apply(Map.Entry<String, Object> input) {
        Object value = input.getValue();
        return value instanceof String && ((String) value).startsWith("sql:");
      }
    });
    for (Map.Entry<String, String> entry : sqlToEval.entrySet()) {
      String sql = entry.getValue().substring("sql:".length());
      Class<?> targetResultClass = String.class;
      if (sql.startsWith("class:")) {
        sql = sql.substring("class:".length());
        // The class name ends at the first colon after "class:"; e.g.
        // "class:java.sql.Timestamp:SELECT 1" gives class "java.sql.Timestamp" and SQL "SELECT 1".
        // Without a colon, indexOf returns -1 and substring throws.
        final int idxOfFirstColon = sql.indexOf(':');
        String targetResultClassName = sql.substring(0, idxOfFirstColon);
        sql = sql.substring(idxOfFirstColon + 1);
        try {
          targetResultClass = Class.forName(targetResultClassName);
        } catch (ClassNotFoundException e) {
          throw new IllegalArgumentException("Could not get class: " + targetResultClassName + ". expr: " + entry.getValue(), e);
        }
      }
      try {
        // Only one trailing semicolon at the very end is stripped; a trailing space keeps it.
        sql = sql.replaceFirst(";$", "");// remove trailing ;
        // Runs immediately against the target database, and must return exactly one value
        // convertible to the target class.
        Object sqlResult = ExecutorService.getInstance().getExecutor(database).queryForObject(new RawSqlStatement(sql),
            targetResultClass);
        columnValues.put(entry.getKey(), sqlResult);
      } catch (DatabaseException e) {
        throw new IllegalArgumentException("Error executing SQL: " + sql, e);
      }
    }
  }
}
