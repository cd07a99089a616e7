package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.torneno.rdbms.hb.ValidateConnectionWork;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Implements the DataSourceValidator interface by
 * generating, opening, testing, and closing the DataSource connection and reporting
 * specific error types for supported database
 * vendors.
 */
public class TeneoDataSourceValidator implements DataSourceValidator {

  private static final AppianLogger LOG = AppianLogger.getLogger(TeneoDataSourceValidator.class);
  private final DataSourceFactory dataSourceFactory;

  /**
   * Keys are message fragments matched with contains, not full messages; when fragments overlap,
   * the first in the map's insertion order wins.
   */
  private final Map<DatabaseType, Map> DATABASE_TYPE_ERRORS_MAP = ImmutableMap.of(
    DatabaseType.MYSQL, ImmutableMap.of(
      "Access denied",                 DataSourceValidationType.INVALID_CREDENTIALS_ERROR,
      "Unknown database",              DataSourceValidationType.UNKNOWN_DATABASE_ERROR,
      "Communications link failure",   DataSourceValidationType.INVALID_HOSTNAME_ERROR),

    DatabaseType.ORACLE, ImmutableMap.of(
      "invalid username/password",     DataSourceValidationType.INVALID_CREDENTIALS_ERROR,
      "listener does not currently know of SID given in connect descriptor", DataSourceValidationType.UNKNOWN_DATABASE_ERROR,
      "The Network Adapter could not establish the connection",   DataSourceValidationType.INVALID_HOSTNAME_ERROR,
      "Invalid Oracle URL specified",  DataSourceValidationType.INVALID_URL_ERROR,
      "Invalid connection string format",  DataSourceValidationType.INVALID_URL_ERROR),

    DatabaseType.DB2, ImmutableMap.of(
      "User ID or Password invalid",                  DataSourceValidationType.INVALID_CREDENTIALS_ERROR,
      "An attempt was made to access a database",     DataSourceValidationType.UNKNOWN_DATABASE_ERROR,
      "unknown host",                                 DataSourceValidationType.INVALID_HOSTNAME_ERROR,
      "Error opening socket to server",               DataSourceValidationType.INVALID_HOSTNAME_ERROR,
      "Invalid database URL syntax",                  DataSourceValidationType.INVALID_URL_ERROR),

    DatabaseType.SQLSERVER, ImmutableMap.of(
      "Login failed for user",                            DataSourceValidationType.INVALID_CREDENTIALS_ERROR,
      "Cannot open database",                             DataSourceValidationType.UNKNOWN_DATABASE_ERROR,
      "Make sure that an instance of SQL Server is running on the host",  DataSourceValidationType.INVALID_HOSTNAME_ERROR,
      "The connection string contains a badly formed name or value",      DataSourceValidationType.INVALID_URL_ERROR));

  public TeneoDataSourceValidator(DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  /**
   * Opens and closes a test connection using the given dataSource, reporting specific
   * error types for supported database vendors.
   */
  @Override
  public void testDataSourceConnection(DataSourceInfo dataSourceInfo) throws DataSourceValidationException {
    LOG.debug("Testing Connection of " + dataSourceInfo);
    DataSource dataSource;
    try {
      // Factory failures are reported as FACTORY_ERROR before any connection is attempted, so they
      // stay distinct from connection errors.
      dataSource = dataSourceFactory.create(dataSourceInfo);
    } catch (Exception e) {
      LOG.error(e, "Error creating data source");
      throw new DataSourceValidationException(DataSourceValidationType.FACTORY_ERROR, e);
    }

    // try-with-resources closes the connection whether validation passes or throws, then the pool.
    try (AutoCloseable pool = (AutoCloseable) dataSource; Connection connection = dataSource.getConnection()) {
      ValidateConnectionWork validateConnectionWork = new ValidateConnectionWork();
      validateConnectionWork.execute(connection);
      if (!validateConnectionWork.isValid()){
        // Rethrowing the work's exception routes it into the same catch handling as a failure from
        // getConnection.
        throw validateConnectionWork.getException();
      }
    } catch (SQLException e) {
      String errorMessage = e.getMessage();
      // contains would throw on a null message, so a message-less SQLException is reported as
      // GENERIC_ERROR directly.
      if (errorMessage == null) {
        throw new DataSourceValidationException(DataSourceValidationType.GENERIC_ERROR, e);
      }
      // Mapping is per database type; for example a MySQL message containing "Access denied"
      // becomes INVALID_CREDENTIALS_ERROR.
      throw new DataSourceValidationException(getErrorFromMap(errorMessage,
          this.DATABASE_TYPE_ERRORS_MAP.get(dataSourceInfo.getType())), e);
    } catch (Exception e) {
      throw new DataSourceValidationException(DataSourceValidationType.GENERIC_ERROR, e);
    }
  }

  /**
   * Iterates through a vendor specific map to search for an error type associated
   * with the given SQL error message.
   *
   * @param errorMessage - The error message from the SQL exception
   * @param errorMap     - Contains mapping between message fragments and error types.
   * @return the matching DataSourceValidationType, or GENERIC_ERROR if none matches
   */
  private DataSourceValidator.DataSourceValidationType getErrorFromMap (String errorMessage,
      Map<String, DataSourceValidationType> errorMap) {
    // errorMessage must be non-null; the caller checks this before calling.
    for (Map.Entry<String, DataSourceValidationType> error : errorMap.entrySet()) {
      if (errorMessage.contains(error.getKey())) {
        return error.getValue();
      }
    }
    return DataSourceValidationType.GENERIC_ERROR;
  }
}
