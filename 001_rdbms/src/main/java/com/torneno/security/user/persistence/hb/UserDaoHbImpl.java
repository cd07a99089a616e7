/*
 * Binds the inherited persistence operations to User entities with Long ids; only a constructor is
 * added.
 */
package com.torneno.security.user.persistence.hb;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.UserDao;

/**
 * Hibernate implementation of UserDao.
 */
public class UserDaoHbImpl extends GenericDaoHbImpl<User, Long> implements UserDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public UserDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
