/*
 * Generates update SQL ahead of the default generator, since its priority is one higher, after
 * resolving java: and sql: expressions in the new column values.
 */
package com.torneno.rdbms.lb;

import liquibase.database.Database;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.UpdateGenerator;
import liquibase.statement.core.UpdateStatement;

/**
 * SQL Generator for Appian Update statements.
 *
 */
public class AppianUpdateGenerator extends UpdateGenerator {

  @Override
  public int getPriority() {
    return super.getPriority() + 1;
  }

  @Override
  public Sql[] generateSql(UpdateStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
    // Evaluation writes its results back into the statement's own map, so the superclass renders
    // the computed values.
    AppianInsertGenerator.evalColumnValueExpressions(statement.getNewColumnValues(), database);
    return super.generateSql(statement, database, sqlGeneratorChain);
  }

}
