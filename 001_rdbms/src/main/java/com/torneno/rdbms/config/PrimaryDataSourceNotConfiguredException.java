/*
 * Exception carrying the error code for an unconfigured primary data source; its package-private
 * constructor lets only classes in this package create it.
 */
package com.torneno.rdbms.config;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class PrimaryDataSourceNotConfiguredException extends AppianRuntimeException {

  private static final long serialVersionUID = 1L;

  PrimaryDataSourceNotConfiguredException() {
    super(ErrorCode.RDBMS_PRIMARY_DATA_SOURCE_NOT_CONFIGURED);
  }
}
