/*
 * Binds the inherited persistence operations to RecordType entities with Long ids; the class adds
 * nothing beyond its constructor.
 */
package com.torneno.record.persistence.jpa;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.domain.RecordType;
import com.torneno.record.persistence.RecordTypeDao;

/**
 * Hibernate implementation of RecordTypeDao.
 */
public class RecordTypeDaoJpaImpl extends GenericDaoHbImpl<RecordType, Long> implements RecordTypeDao {

  /**
   * The DaoContext is handed straight to GenericDaoHbImpl, which holds it; this class keeps no
   * state of its own.
   */
  public RecordTypeDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
