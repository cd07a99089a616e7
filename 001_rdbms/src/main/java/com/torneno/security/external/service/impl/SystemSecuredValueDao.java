package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.external.SystemSecuredValue;

/**
 * Persistence operations for SystemSecuredValue.
 */
public interface SystemSecuredValueDao extends GenericDao<SystemSecuredValue, Long> {
}
