/*
 * Binds the generic Hibernate DAO to QuickApp with Long ids, adding no methods of its own.
 */
package com.torneno.object.quickapps.backend;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of QuickAppDao.
 */
public class QuickAppDaoHbImpl extends GenericDaoHbImpl<QuickApp, Long> implements QuickAppDao {

  public QuickAppDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
