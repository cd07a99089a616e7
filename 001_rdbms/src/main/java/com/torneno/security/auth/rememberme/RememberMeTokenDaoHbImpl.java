/*
 * Binds the inherited persistence operations to RememberMeToken entities with Long ids.
 */
package com.torneno.security.auth.rememberme;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of RememberMeTokenDao.
 */
public class RememberMeTokenDaoHbImpl extends GenericDaoHbImpl<RememberMeToken, Long> implements RememberMeTokenDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public RememberMeTokenDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
