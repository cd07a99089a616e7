/*
 * Binds GenericDaoHbImpl to PersistedTestData with Long ids; the constructor only passes its
 * DaoContext to the superclass.
 */
package com.torneno.object.test;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of PersistedTestDataDao.
 */
public class PersistedTestDataDaoJpaImpl extends GenericDaoHbImpl<PersistedTestData, Long> implements PersistedTestDataDao {

  public PersistedTestDataDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
