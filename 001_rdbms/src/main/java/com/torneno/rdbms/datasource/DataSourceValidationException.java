/*
 * Carries a connection validation failure as a category from
 * DataSourceValidator.DataSourceValidationType together with the exception that caused it, so
 * callers can report a specific kind of problem.
 */
package com.torneno.rdbms.datasource;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class DataSourceValidationException extends AppianException {

  private final DataSourceValidator.DataSourceValidationType dataSourceValidationType;
  private final Exception exception;

  public DataSourceValidationException(DataSourceValidator.DataSourceValidationType dataSourceValidationType,
      Exception exception) {
    this.dataSourceValidationType = dataSourceValidationType;
    this.exception = exception;
  }

  public DataSourceValidator.DataSourceValidationType getDataSourceValidationType() {
    return dataSourceValidationType;
  }

  public Exception getException() {
    return exception;
  }
}
