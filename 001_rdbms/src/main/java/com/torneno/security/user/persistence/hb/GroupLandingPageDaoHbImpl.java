/*
 * Binds the inherited persistence operations to GroupLandingPage entities with Long ids; the class
 * adds only its constructor.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.GroupLandingPage;
import com.torneno.security.user.persistence.GroupLandingPageDao;

/**
 * Hibernate implementation of GroupLandingPageDao.
 */
public class GroupLandingPageDaoHbImpl extends GenericDaoHbImpl<GroupLandingPage, Long> implements GroupLandingPageDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public GroupLandingPageDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
