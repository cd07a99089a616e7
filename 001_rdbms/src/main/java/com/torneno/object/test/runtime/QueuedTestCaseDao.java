package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for QueuedTestCase.
 */
public interface QueuedTestCaseDao extends GenericDao<QueuedTestCase, Long> {
}
