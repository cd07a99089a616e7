package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.external.ExternalSystem;

/**
 * Persistence operations for ExternalSystem.
 */
public interface ExternalSystemDao extends GenericDao<ExternalSystem, Long> {
}
