/*
 * Supplies Hibernate with JDBC connections from a DataSource looked up by name through a
 * ThreadLocalPendingDataSourceProvider. configure() must run first: it reads the name from the
 * Hibernate datasource property and stores the lookup result, which getConnection() then uses for
 * every connection. A missing provider bean, a missing property or an unknown name each raise a
 * DataSourceException, which is logged at debug level before it is thrown.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.config.ApplicationContextHolder;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;

/**
 * Provides connections to a datasource from a pending datasource.
 */
public class BusinessDataSourceConnectionProvider implements ConnectionProvider {
  private static final Logger LOG = Logger.getLogger(BusinessDataSourceConnectionProvider.class);

  /**
   * Set only by configure(), so getConnection() needs configure() to have run first.
   */
  private Optional<DataSource> datasource;
  private ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider;

  public BusinessDataSourceConnectionProvider() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("BusinessDataSourceConnectionProvider constructor called");
    }
    // The provider comes from the Spring context; a null result fails construction instead of
    // failing later in configure().
    this.threadLocalPendingDataSourceProvider = ApplicationContextHolder.getBean(ThreadLocalPendingDataSourceProvider.class);
    if (this.threadLocalPendingDataSourceProvider == null) {
      logAndThrowDataSourceException("DataSourceProvider could not be found in the Spring Context");
    }
  }

  @VisibleForTesting
  BusinessDataSourceConnectionProvider(ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider) {
    this.threadLocalPendingDataSourceProvider = threadLocalPendingDataSourceProvider;
  }

  /**
   * Configure the connection provider. Datasource name should be specified by property: hibernate.connection.datasource
   * 
   * @param props Properties
   */
  public void configure(Properties props) throws HibernateException {
    String jndiName = props.getProperty(Environment.DATASOURCE);
    if (jndiName == null) {
      logAndThrowDataSourceException(
          "Data Source JNDI name was not specified by property " + Environment.DATASOURCE);
    }
    validateAndSetDataSource(jndiName);
    LOG.info("Using datasource: " + jndiName);
  }

  private void validateAndSetDataSource(String jndiName) {
    // An empty Optional means the provider knows no data source by this name; the empty value is
    // stored before the exception is thrown.
    datasource = threadLocalPendingDataSourceProvider.get(jndiName);
    if(!datasource.isPresent()) {
      logAndThrowDataSourceException("Could not find DataSource for requested name [" + jndiName + "]");
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection connection = datasource.get().getConnection();
    if (LOG.isTraceEnabled()) {
      LOG.trace("[" + datasource + ".getConnection()] was called and returned [" + connection + "]");
    }
    return connection;
  }

  @Override
  public void closeConnection(Connection connection) throws SQLException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("[" + datasource + ".closeConnection] was called on [" + connection + "]");
    }
    connection.close();
  }

  /**
   * Only traces; connections are released one at a time through closeConnection(), not here.
   */
  @Override
  public void close() throws HibernateException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("[" + datasource + "] close (ALL CONNECTIONS)");
    }
  }

  /**
   * Returning true tells Hibernate it may release connections aggressively and ask for new ones
   * later.
   */
  @Override
  public boolean supportsAggressiveRelease() {
    return true;
  }

  /**
   * DataSourceException is thrown without a throws clause, so it is unchecked and can leave the
   * constructor and configure().
   */
  private void logAndThrowDataSourceException(String message) {
    DataSourceException dataSourceException = new DataSourceException(message);
    LOG.debug(message, dataSourceException);
    throw dataSourceException;
  }
}
