package com.torneno.object.test;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for PersistedTestData.
 */
public interface PersistedTestDataDao extends GenericDao<PersistedTestData, Long> {
}
