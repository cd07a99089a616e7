/*
 * Liquibase custom task that gives each existing row of one table a fresh random UUID.
 * setTableName, or the two-argument constructor, turns the table name into a select of all ids and
 * an update by id. setUp refuses to run until both the table and the confirmation message are set.
 * execute reads the ids, issues one update per row on the same connection, and commits once at the
 * end.
 */
package com.torneno.rdbms.common.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Populates a new random UUID for every row of a given table
 */
public class PopulateUuidForExistingTable implements CustomTaskChange {

  private String confirmationMessage;
  private String updateStatement;
  private String selectQuery;

  public PopulateUuidForExistingTable() {}

  public PopulateUuidForExistingTable(String tableName, String confirmationMessage) {
    setTableName(tableName);
    setConfirmationMessage(confirmationMessage);
  }

  public void setConfirmationMessage(String confirmationMessage) {
    this.confirmationMessage = confirmationMessage;
  }

  public void setTableName(String tableName) {
    // The name is concatenated into both statements as written, and the table must have an id
    // column that reads as a long and a uuid column.
    this.updateStatement = "UPDATE " + tableName + " SET uuid = ?" + " WHERE id = ?";
    this.selectQuery = "SELECT id FROM " + tableName;
  }

  @Override
  public String getConfirmationMessage() {
    return confirmationMessage;
  }

  @Override
  public void setUp() throws SetupException {
    // A null update statement means setTableName was never called, because that method sets both
    // queries together.
    if (updateStatement == null) {
      throw new IllegalStateException("TableName has not been set");
    }
    if (confirmationMessage == null) {
      throw new IllegalStateException("ConfirmationMessage has not been set");
    }
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
    // Do nothing
  }

  @Override
  public ValidationErrors validate(Database database) {
    return null;
  }

  @Override
  public void execute(Database database) throws CustomChangeException {
    JdbcConnection connection = (JdbcConnection) database.getConnection();
    try {
      try (Statement statement = connection.createStatement();
          ResultSet resultSet = statement.executeQuery(selectQuery)) {
        // Updates stay uncommitted until every row is done; any failure is wrapped in
        // CustomChangeException before the commit is reached.
        while (resultSet.next()) {
          long id = resultSet.getLong("id");
          String uuid = UUID.randomUUID().toString();
          updateUuid(connection, id, uuid);
        }
        connection.commit();
      }
    } catch (Exception e) {
      throw new CustomChangeException(e);
    }
  }

  private void updateUuid(JdbcConnection connection, long id, String uuid)
      throws DatabaseException, SQLException {
    // A new statement is prepared for each row and closed in finally, so a table of 500 rows
    // prepares and closes 500 statements.
    PreparedStatement preparedUpdateStatement =
        connection.prepareStatement(updateStatement, Statement.RETURN_GENERATED_KEYS);
    try {
      preparedUpdateStatement.setString(1, uuid);
      preparedUpdateStatement.setLong(2, id);
      preparedUpdateStatement.execute();
    } finally {
      preparedUpdateStatement.close();
    }
  }
}
