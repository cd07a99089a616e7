/*
 * Binds the inherited persistence operations to UserSecuredValue entities with Long ids; only a
 * constructor is added.
 */
package com.torneno.security.external.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.external.UserSecuredValue;

/**
 * Hibernate implementation of UserSecuredValueDao.
 */
public class UserSecuredValueDaoJpaImpl extends GenericDaoHbImpl<UserSecuredValue, Long> implements UserSecuredValueDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public UserSecuredValueDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
