package com.torneno.ix.binding;

import com.torneno.rdbms.datasource.DataSourceService;

/**
 * Binds data source definitions to the objects that name them when they are imported or exported.
 */
public class DataSourceBindingService {

  private final DataSourceService dataSourceService;

  /**
   * The data source service is supplied by the caller, not created here.
   */
  public DataSourceBindingService(DataSourceService dataSourceService) {
    this.dataSourceService = dataSourceService;
  }
}
