/*
 * Binds the inherited persistence operations to RecordFollowerCfg entities with Long ids; the
 * class adds only its constructor.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.RecordFollowerCfg;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;

/**
 * Hibernate implementation of RecordFollowerCfgDao.
 */
public class RecordFollowerCfgDaoHbImpl extends GenericDaoHbImpl<RecordFollowerCfg, Long> implements RecordFollowerCfgDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public RecordFollowerCfgDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
