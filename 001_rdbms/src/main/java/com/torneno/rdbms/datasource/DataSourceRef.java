package com.torneno.rdbms.datasource;

import com.torneno.type.refs.Ref;

/**
 * A reference to a data source. May contain an ID to the data record of the last data source fetched from DB
 * or a UUID (the logical ID of the data source).
 */
public interface DataSourceRef extends Ref<Long,String> {
}
