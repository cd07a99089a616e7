/*
 * Hibernate DAO for StatefulSailCacheEntry: it adds no operations of its own and works through the
 * generic base bound to the given DAO context.
 */
package com.torneno.cache.sail.db;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of StatefulSailCacheDao.
 */
public class StatefulSailCacheDaoHbImpl extends GenericDaoHbImpl<StatefulSailCacheEntry, Long> implements StatefulSailCacheDao {

  public StatefulSailCacheDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
