/*
 * Contract for storing and reading data source records by numeric id, UUID or name, with id/UUID
 * translation in both directions, a list of all names, and single or bulk deletion.
 */
package com.torneno.rdbms.datasource;

import com.torneno.object.AppianObjectEntityService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DataSourceService extends AppianObjectEntityService {

    Long create(DataSourceInfo dataSourceInfo);

    DataSourceInfo get(Long id);

    Optional<DataSourceInfo> getByName(String name);

    DataSourceInfo getByUuid(String uuid);

    Map<String, Long> getIdsFromUuids(String[] uuids);

    Map<Long, String> getUuidsFromIds(Long[] ids);

    List<String> getAllNames();

    List<DataSourceInfo> getAll();

    void update(DataSourceInfo newDataSourceInfo);

    void delete(Long id);

    void deleteAll();
}
