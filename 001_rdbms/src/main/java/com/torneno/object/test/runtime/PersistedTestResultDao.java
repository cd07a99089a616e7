package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for PersistedTestResult.
 */
public interface PersistedTestResultDao extends GenericDao<PersistedTestResult, Long> {
}
