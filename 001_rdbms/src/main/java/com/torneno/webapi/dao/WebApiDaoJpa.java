/*
 * Binds the generic Hibernate DAO to WebApi with Long keys, so all persistence behaviour comes
 * from the base class.
 */
package com.torneno.webapi.dao;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.webapi.WebApi;

/**
 * Hibernate implementation of WebApiDao.
 */
public class WebApiDaoJpa extends GenericDaoHbImpl<WebApi, Long> implements WebApiDao {

  /**
   * The DaoContext is passed straight to the generic base; this class adds no state of its own.
   */
  public WebApiDaoJpa(DaoContext daoContext) {
    super(daoContext);
  }
}
