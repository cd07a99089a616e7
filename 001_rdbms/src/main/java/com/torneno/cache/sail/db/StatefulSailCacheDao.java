package com.torneno.cache.sail.db;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for StatefulSailCacheEntry.
 */
public interface StatefulSailCacheDao extends GenericDao<StatefulSailCacheEntry, Long> {
}
