package com.torneno.rdbms.lb;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.sqlgenerator.core.RenameColumnGenerator;
import liquibase.statement.core.RenameColumnStatement;

/**
 * SQL Generator for Appian RenameColumn statements.
 *
 * Supports DB2 in addition to the databases supported by the default generator.
 */
public class AppianRenameColumnGenerator extends RenameColumnGenerator {
  @Override
  public int getPriority() {
    // One above the stock generator so Liquibase prefers this one for column renames.
    return super.getPriority() + 1;
  }
  
  @Override
  public boolean supports(RenameColumnStatement statement, Database database) {
    // DB2 is accepted here regardless of what the parent generator would allow.
    return database instanceof DB2Database || super.supports(statement, database);
  }
}
