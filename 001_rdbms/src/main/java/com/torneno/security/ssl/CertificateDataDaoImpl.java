/*
 * Binds the inherited persistence operations to CertificateData entities with Long ids.
 */
package com.torneno.security.ssl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of CertificateDataDao.
 */
public class CertificateDataDaoImpl extends GenericDaoHbImpl<CertificateData, Long> implements CertificateDataDao {

  /**
   * Passes the DaoContext unchanged to GenericDaoHbImpl.
   */
  public CertificateDataDaoImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
