package com.torneno.type.external.config;

/**
 * A data store: a named set of entities kept in one data source.
 */
public class PersistedDataStoreConfig {
  private final String name;
  private final String dataSourceKey;

  /**
   * Both fields are fixed at construction.
   */
  public PersistedDataStoreConfig(String name, String dataSourceKey) {
    this.name = name;
    this.dataSourceKey = dataSourceKey;
  }

  public String getName() {
    return name;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }
}
