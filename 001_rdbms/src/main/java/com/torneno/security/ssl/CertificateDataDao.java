package com.torneno.security.ssl;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for CertificateData.
 */
public interface CertificateDataDao extends GenericDao<CertificateData, Long> {
}
