/*
 * Runs the Liquibase changelog at a given path against a database reached through a Hibernate
 * ConnectionProvider. The first operation borrows a connection, registers a custom logger and
 * three SQL generators, and caches one Liquibase instance on it. Later operations reuse that
 * instance until close returns the connection and clears the cache. Callers therefore wrap any
 * series of calls in try and call close in finally. The operations count unrun changesets, write
 * documentation or migration SQL, update fully or up to a tag, or drop all objects. Each turns
 * Liquibase errors into IllegalStateException.
 */
package com.torneno.rdbms.common.schema;

import com.torneno.common.ClassUtils;
import com.torneno.rdbms.lb.AppianInsertGenerator;
import com.torneno.rdbms.lb.AppianRenameColumnGenerator;
import com.torneno.rdbms.lb.AppianUpdateGenerator;
import com.torneno.rdbms.lb.LiquibaseLog4jLogger;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.logging.LogFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.sqlgenerator.SqlGeneratorFactory;

import org.apache.log4j.Logger;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.util.JDBCExceptionReporter;

/**
 * Migrates the DB schema to the latest version by running Liquibase changesets on the DB.
 */
public class SchemaMigrator {

  private static final Logger LOG = Logger.getLogger(SchemaMigrator.class);

  private final ConnectionProvider connectionProvider;
  private final String changelogFilePath;
  private final ResourceAccessor ra;
  /**
   * Set to an empty string; every operation passes getContexts, which subclasses may override to
   * supply other contexts.
   */
  private final String contexts;

  private Connection connection;
  private DatabaseConnection dbConnection;
  private Database db;
  private Liquibase lb;

  public SchemaMigrator(ConnectionProvider connectionProvider, final String changelogFilePath) {
    this.connectionProvider = connectionProvider;
    this.changelogFilePath = changelogFilePath;
    this.ra = new ClassLoaderResourceAccessor();
    this.contexts = "";
  }

  protected String getContexts() {
    return contexts;
  }

  /**
   * Synchronized so that concurrent first calls do not each borrow a connection; the cached
   * instance stays bound to the connection held in the field until close.
   */
  protected synchronized Liquibase getLiquibase() {
    if (lb != null) {
      return lb;
    }
    registerLiquibaseExtensions();
    // get Hibernate connection and configure Liquibase with same DB connection.
    // The connection is released by close(), which should always be called via a
    // finally clause.
    try {
      connection = connectionProvider.getConnection();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    LogFactory.getLogger().setLogLevel("severe");
    dbConnection = new JdbcConnection(connection);
    try {
      db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(dbConnection);
    } catch (DatabaseException e) {
      throw new IllegalArgumentException(e);
    }
    try {
      lb = new Liquibase(changelogFilePath, ra, db);
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
    return lb;
  }

  private void registerLiquibaseExtensions() {
    // Register our custom logger
    try {
      String lbLoggerName = "liquibase";
      liquibase.logging.Logger lbLog4jLogger = new LiquibaseLog4jLogger();
      lbLog4jLogger.setName(lbLoggerName);
      // Reads LogFactory's static field named loggers and puts the custom logger in under
      // "liquibase"; any failure stops setup with IllegalStateException.
      Map loggers = (Map) ClassUtils.getStaticField(LogFactory.class, "loggers");
      loggers.put(lbLoggerName, lbLog4jLogger);
    } catch (Exception e) {
      throw new IllegalStateException("Could not configure Liquibase logging.", e);
    }
    // Register our custom SQL generators for RDBMS specific updates
    SqlGeneratorFactory sgf = SqlGeneratorFactory.getInstance();
    sgf.register(new AppianRenameColumnGenerator());
    sgf.register(new AppianInsertGenerator());
    sgf.register(new AppianUpdateGenerator());
  }

  /**
   * Must be called finally in order to free up the JDBC connection and reset the Liquibase state.
   */
  public synchronized void close() {
    // Nothing has been borrowed yet, or close has already run, so a repeated close returns here.
    if (connection == null) {
      return;
    }
    try {
      // Warnings are logged and cleared before the connection goes back, then the cached objects
      // are dropped so the next operation rebuilds on a new connection.
      JDBCExceptionReporter.logAndClearWarnings(connection);
      connectionProvider.closeConnection(connection);
      connection = null;
      dbConnection = null;
      db = null;
      lb = null;
    } catch (Exception e) {
      // If returning the connection fails, the fields keep their values and the error is only
      // logged, not thrown.
      LOG.error(
          "Error closing the connection "
              + connection
              + " using the provider "
              + connectionProvider
              + ".",
          e);
    }
  }

  public int getNumUnrunChangesets() {
    try {
      return getLiquibase().listUnrunChangeSets(getContexts()).size();
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }

  public void generateDocs(final String targetFolderPath) {
    try {
      getLiquibase().generateDocumentation(targetFolderPath);
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getMigrationSql() {
    try {
      StringWriter sw = new StringWriter();
      // The writer form makes Liquibase write the SQL that an update would run instead of
      // executing it.
      getLiquibase().update(getContexts(), sw);
      return sw.toString();
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Migrates the schema to the latest changeset, running changesets as necessary.
   */
  public void migrate() {
    try {
      getLiquibase().update(getContexts());
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Migrates the schema to the changeset marked by #targetTag, running changesets as necessary.
   */
  public void migrate(final String targetTag) {
    try {
      Liquibase lb = getLiquibase();
      List<ChangeSet> unrunChangesets = lb.listUnrunChangeSets(getContexts());
      boolean foundTag = false;
      // Counts every unrun changeset up to and including the tagged one. If the unrun list is A,
      // B, T and T's first change tags "v2", the count is 3 and update applies A, B and T.
      // Changesets with no changes still add to the count.
      int numChangesToApply = 0;
      for (ChangeSet changeset : unrunChangesets) {
        numChangesToApply++;
        List<Change> changes = changeset.getChanges();
        if (changes == null || changes.isEmpty()) {
          continue;
        }
        // Only a tag that is the first change of its changeset is matched.
        if (changes.get(0) instanceof TagDatabaseChange) {
          TagDatabaseChange tagChange = (TagDatabaseChange) changes.get(0);
          if (targetTag.equals(tagChange.getTag())) {
            foundTag = true;
            break;
          }
        }
      }
      // Tags that are already applied are absent from the unrun list, so they fail here just like
      // unknown tags.
      if (!foundTag) {
        throw new IllegalArgumentException(
            "Cannot migrate to tag \""
                + targetTag
                + "\". The current schema is past this tag, "
                + "or the tag is invalid.");
      }
      lb.update(numChangesToApply, getContexts());
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Drops all database objects via Liquibase. */
  public void dropSchema() {
    try {
      // Removes every object Liquibase finds in the connected schema, not only those the changelog
      // created.
      getLiquibase().dropAll();
    } catch (LiquibaseException e) {
      throw new IllegalStateException(e);
    }
  }
}
