package com.torneno.object.test.runtime;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for TestJob.
 */
public interface TestJobDao extends GenericDao<TestJob, Long> {
}
