/*
 * Binds the inherited persistence operations to FollowerCfg entities with Long ids; only a
 * constructor is added.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.FollowerCfg;
import com.torneno.security.user.persistence.FollowerCfgDao;

/**
 * Hibernate implementation of FollowerCfgDao.
 */
public class FollowerCfgDaoHbImpl extends GenericDaoHbImpl<FollowerCfg, Long> implements FollowerCfgDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public FollowerCfgDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
