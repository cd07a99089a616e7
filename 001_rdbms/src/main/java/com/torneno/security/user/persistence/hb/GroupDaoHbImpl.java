/*
 * Binds the inherited persistence operations to Group entities with Long ids; only a constructor
 * is added.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.Group;
import com.torneno.security.user.persistence.GroupDao;

/**
 * Hibernate implementation of GroupDao.
 */
public class GroupDaoHbImpl extends GenericDaoHbImpl<Group, Long> implements GroupDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public GroupDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
