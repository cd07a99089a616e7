/*
 * Binds GenericDaoHbImpl to PersistedTestResult with Long ids; the constructor only passes its
 * DaoContext on to the superclass.
 */
package com.torneno.object.test.runtime;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of PersistedTestResultDao.
 */
public class PersistedTestResultDaoJpaImpl extends GenericDaoHbImpl<PersistedTestResult, Long> implements PersistedTestResultDao {

  public PersistedTestResultDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
