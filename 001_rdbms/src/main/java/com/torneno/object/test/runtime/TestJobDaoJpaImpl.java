/*
 * Provides the DAO for TestJob entities with Long ids through the DaoContext, adding no operations
 * to GenericDaoHbImpl.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of TestJobDao.
 */
public class TestJobDaoJpaImpl extends GenericDaoHbImpl<TestJob, Long> implements TestJobDao {

  public TestJobDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
