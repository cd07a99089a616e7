package com.torneno.security.external.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.external.UserSecuredValue;

/**
 * Persistence operations for UserSecuredValue.
 */
public interface UserSecuredValueDao extends GenericDao<UserSecuredValue, Long> {
}
