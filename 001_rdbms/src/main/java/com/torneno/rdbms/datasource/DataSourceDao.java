/*
 * Declares persistence operations for DataSourceInfo records keyed by Long id on top of
 * GenericDao. It adds lookups by name and uuid, mapping between uuids and ids in both directions,
 * listing of all records or all names, and paged or query-based column reads.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.persistence.GenericDao;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DataSourceDao extends GenericDao<DataSourceInfo, Long> {

    DataSourceInfo getByName(String name);
    DataSourceInfo getByUuid(String uuid);
    PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames);

    Map<String, Long> getIdsFromUuids(String... uuids);
    Map<Long, String> getUuidsFromIds(Long... ids);
    List<DataSourceInfo> getAll();
    List<String> getAllNames();
    PropertiesSubset query(Query query);
}
