/*
 * Hibernate DAO for SiteTemplate with Long ids, whose operations all come from GenericDaoHbImpl.
 */
package com.torneno.sites.backend;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.sites.SiteTemplate;

/**
 * Hibernate implementation of SiteDao.
 */
public class SiteDaoHbImpl extends GenericDaoHbImpl<SiteTemplate, Long> implements SiteDao {

  /**
   * Passes daoContext to the base class unchanged.
   */
  public SiteDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
