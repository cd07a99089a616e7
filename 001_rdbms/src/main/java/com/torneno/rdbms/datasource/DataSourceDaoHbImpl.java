/*
 * Implements DataSourceDao with Hibernate. The name lookup and the name listing build criteria
 * directly, while most other methods delegate to GenericDaoHbImpl. Column reads and queries pass a
 * provider that builds a fresh Criteria for DataSourceInfo from the current session each time it
 * is asked.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DataSourceDaoHbImpl extends GenericDaoHbImpl<DataSourceInfo, Long> implements DataSourceDao {

    public DataSourceDaoHbImpl(DaoContext context) {
        super(context);
    }

    @Override
    public DataSourceInfo getByName(String name) {
        // Matches the name exactly through a Hibernate equality restriction; the result comes from
        // the base class's unique-result helper.
        DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName())
                .add(Restrictions.eq("name", name));
        return getUniqueResultByCriteria(criteria);
    }

    @Override
    public DataSourceInfo getByUuid(String uuid) {
        return super.getByUuid(uuid);
    }

    @Override
    public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
        Provider<Criteria> provider = getCriteriaProvider();
        // The same provider object fills both criteria parameters; each call to its get() returns
        // a separate Criteria instance.
        return super.getColumnsByUuid(provider, provider, uuids, pagingInfo, propertyNames);
    }

    @Override
    public Map<String, Long> getIdsFromUuids(String... uuids) {
        return super.getIdsFromUuids(uuids);
    }

    @Override
    public Map<Long, String> getUuidsFromIds(Long... ids) {
        return super.getUuidsFromIds(ids);
    }

    @Override
    public List<DataSourceInfo> getAll() {
        return super.getAll();
    }

    @Override
    public List<String> getAllNames() {
        // Projecting only the name property makes Hibernate return name values rather than
        // entities, and the untyped list is returned as List<String>.
        return createCriteria().
                setProjection(Projections.property("name")).
                list();
    }

    @Override
    public PropertiesSubset query(Query query) {
        Provider<Criteria> provider = getCriteriaProvider();
        return super.query(provider, provider, query);
    }

    private Provider<Criteria> getCriteriaProvider() {
        return new Provider<Criteria>() {
            @Override
            public Criteria get() {
                return createCriteria();
            }
        };
    }

    private Criteria createCriteria() {
        // Uses the session that getSession returns at the time of the call, so criteria built here
        // belong to whichever session is current then.
        return getSession().createCriteria(DataSourceInfo.class);
    }
}
