/*
 * Looks up an Optional DataSource by a string key.
 */
package com.torneno.rdbms.datasource;

import java.util.Optional;

import javax.sql.DataSource;

public interface DataSourceProvider {
    Optional<DataSource> get(String key);
}
