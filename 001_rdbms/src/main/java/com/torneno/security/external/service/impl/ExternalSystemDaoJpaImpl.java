/*
 * Binds the inherited persistence operations to ExternalSystem entities with Long ids; only a
 * constructor is added.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.external.ExternalSystem;

/**
 * Hibernate implementation of ExternalSystemDao.
 */
public class ExternalSystemDaoJpaImpl extends GenericDaoHbImpl<ExternalSystem, Long> implements ExternalSystemDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public ExternalSystemDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
