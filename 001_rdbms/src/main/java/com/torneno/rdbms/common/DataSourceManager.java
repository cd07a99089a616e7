package com.torneno.rdbms.common;

import com.torneno.common.search.SearchEngine;
import com.torneno.rdbms.common.dao.DaoFactory;
import com.torneno.rdbms.common.schema.SchemaHandlingOption;
import com.torneno.rdbms.common.schema.SchemaManager;
import com.torneno.rdbms.common.search.SearchIndexSynchronizer;
import com.torneno.rdbms.config.SearchConfig;
import com.torneno.rdbms.hb.Work;
import com.torneno.security.authz.AuthorizationProvider;

import java.sql.SQLException;

/**
 * Extends DaoFactory, so every data source also registers and hands out its own DAOs.
 */
public interface DataSourceManager extends DaoFactory {

  /**
   * Provides a unique String representing the key for this data source.
   *
   * @return Key value for the database referenced by this class.
   */
  String getDataSourceKey();

  String getChangelogFilePath();

  void setChangelogFilePath(String changelogFilePath);

  SchemaHandlingOption getSchemaHandlingOption();

  void setSchemaHandlingOption(SchemaHandlingOption schemaHandlingOption);

  SearchConfig getSearchConfig();

  void setSearchConfig(SearchConfig searchConfig);

  AuthorizationProvider getAuthorizationProvider();

  void setAuthorizationProvider(AuthorizationProvider authorizationProvider);

  /**
   * Declares both a connection failure and a raw SQLException, so callers must handle each.
   */
  DataSourceMetadata initialize() throws DataSourceConnectionException, SQLException;

  void close();

  String getDialectClassName();

  SearchEngine getSearchEngine();

  SearchIndexSynchronizer getSearchIndexSynchronizer();

  void dropSchema();

  /**
   * Unlike dropSchema(), this may fail to connect and reports it through checked-style exceptions.
   */
  void dropCreateSchema() throws DataSourceConnectionException, SQLException;

  String getSchema();

  SchemaManager getSchemaManager();

  /**
   * Starts a new transaction.
   *
   * @return true if a new transaction was started, false if an existing transaction was joined
   */
  boolean beginTransaction();

  /** Commits any in-progress transaction. */
  void commitTransaction();

  /** Attempts to roll back any in-progress transaction. */
  void rollbackTransaction();

  /**
   * Executes the given work inside a transaction.
   *
   * @param work the work being executed (should not be null)
   */
  void executeInTransaction(Work work);

  /** The manager of this data source's transactions: this manager itself. */
  default DataSourceManager getTransactionManager() {
    return this;
  }

  /** Executes the given work on the session's connection inside a transaction. */
  void workInTransaction(org.hibernate.jdbc.Work work);
}
