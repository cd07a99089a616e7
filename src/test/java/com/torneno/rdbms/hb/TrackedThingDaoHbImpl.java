/*
 * Implements TrackedThingDao by calling the superclass method of the same name. query and
 * getColumnsByUuid also pass a Criteria provider for TrackedThing. The most-common-value count
 * also passes the entity name.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;

public class TrackedThingDaoHbImpl extends GenericDaoHbImpl<TrackedThing, Long> implements TrackedThingDao {
  /**
   * A lambda, so getSession() runs only when the provider is called, not while the DAO is being
   * constructed. Each call creates a new Criteria, so passing the same provider twice still gives
   * each use its own Criteria.
   */
  private final Provider<Criteria> criteria = () -> getSession().createCriteria(TrackedThing.class);

  public TrackedThingDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public TrackedThing getByUuid(String uuid) {
    return super.getByUuid(uuid);
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String... uuids) {
    return super.getIdsFromUuids(uuids);
  }

  @Override
  public List<TrackedThing> getListByProperty(String property, Collection<?> values, Map<String, FetchMode> fetchModes) {
    return super.getListByProperty(property, values, fetchModes);
  }

  @Override
  public PropertiesSubset query(Query query) {
    // The superclass takes two Criteria providers, and both receive the same one here.
    return super.query(criteria, criteria, query);
  }

  @Override
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
    return super.getColumnsByUuid(criteria, criteria, uuids, pagingInfo, propertyNames);
  }

  @Override
  public long countDistinctFiltered(String countProperty, String filterProperty, Collection<?> values) {
    return super.countDistinctFiltered(countProperty, filterProperty, values);
  }

  @Override
  public long getCountOfMostCommonValueFiltered(String property, String filterProperty, Collection<?> values) {
    // Unlike the other lookups, this superclass variant needs the entity name, which comes from
    // getEntityName().
    return super.getCountOfMostCommonValueFiltered(getEntityName(), property, filterProperty, values);
  }
}
