package com.torneno.type.external.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The data stores of the program, as set in its settings: one line per data store,
 * {@code <data store name>=<data source key>}.
 */
public class DataStoreConfigRepository {

  private final Properties dataStores;

  public DataStoreConfigRepository(Properties dataStores) {
    this.dataStores = dataStores;
  }

  /**
   * A new list is returned on every call. No properties give an empty list.
   */
  public List<PersistedDataStoreConfig> getAll() {
    List<PersistedDataStoreConfig> all = new ArrayList<>();
    // Only String keys and values are listed, including defaults. The order is unspecified.
    for (String name : dataStores.stringPropertyNames()) {
      // A line "sales=jdbcSales" gives name "sales" and data source key "jdbcSales".
      all.add(new PersistedDataStoreConfig(name, dataStores.getProperty(name)));
    }
    return all;
  }
}
