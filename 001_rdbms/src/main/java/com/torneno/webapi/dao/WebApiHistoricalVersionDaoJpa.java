/*
 * Binds the generic Hibernate DAO to WebApiHistoricalVersion with Long keys, so every operation
 * comes from the base class.
 */
package com.torneno.webapi.dao;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.webapi.WebApiHistoricalVersion;

/**
 * Hibernate implementation of WebApiHistoricalVersionDao.
 */
public class WebApiHistoricalVersionDaoJpa extends GenericDaoHbImpl<WebApiHistoricalVersion, Long> implements WebApiHistoricalVersionDao {

  /**
   * The DaoContext goes straight to the generic base; this class keeps no state of its own.
   */
  public WebApiHistoricalVersionDaoJpa(DaoContext daoContext) {
    super(daoContext);
  }
}
