/*
 * Provides the Hibernate-backed DAO for QueuedTestCase entities with Long ids, adding no
 * operations to GenericDaoHbImpl.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of QueuedTestCaseDao.
 */
public class QueuedTestCaseDaoHbImpl extends GenericDaoHbImpl<QueuedTestCase, Long> implements QueuedTestCaseDao {

  public QueuedTestCaseDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
