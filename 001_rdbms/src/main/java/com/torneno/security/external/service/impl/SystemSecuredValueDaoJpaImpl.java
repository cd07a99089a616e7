/*
 * Binds the inherited persistence operations to SystemSecuredValue entities with Long ids; only a
 * constructor is added.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.external.SystemSecuredValue;

/**
 * Hibernate implementation of SystemSecuredValueDao.
 */
public class SystemSecuredValueDaoJpaImpl extends GenericDaoHbImpl<SystemSecuredValue, Long> implements SystemSecuredValueDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public SystemSecuredValueDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
