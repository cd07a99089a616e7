/*
 * Declares the TrackedThing DAO that tests obtain from the manager by interface. Each method
 * matches a lookup that TrackedThingDaoHbImpl passes straight to its superclass. Ids are Long and
 * uuids are strings, as in TrackedThing.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDao;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.FetchMode;

/** Test DAO: opens the protected lookups of GenericDaoHbImpl. */
public interface TrackedThingDao extends GenericDao<TrackedThing, Long> {
  TrackedThing getByUuid(String uuid);

  Map<String, Long> getIdsFromUuids(String... uuids);

  /**
   * The fetch-mode map uses Hibernate's FetchMode values.
   */
  List<TrackedThing> getListByProperty(String property, Collection<?> values, Map<String, FetchMode> fetchModes);

  PropertiesSubset query(Query query);

  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames);

  long countDistinctFiltered(String countProperty, String filterProperty, Collection<?> values);

  long getCountOfMostCommonValueFiltered(String property, String filterProperty, Collection<?> values);
}
