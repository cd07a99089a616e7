/*
 * Hibernate DAO for DatatypeModel with Long ids, with operations inherited from GenericDaoHbImpl.
 */
package com.torneno.type.model;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of DatatypeModelDao.
 */
public class DatatypeModelDaoHbImpl extends GenericDaoHbImpl<DatatypeModel, Long> implements DatatypeModelDao {

  /**
   * Hands daoContext to the base class unchanged.
   */
  public DatatypeModelDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
