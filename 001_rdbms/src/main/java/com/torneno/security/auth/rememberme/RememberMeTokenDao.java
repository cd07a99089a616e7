package com.torneno.security.auth.rememberme;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for RememberMeToken.
 */
public interface RememberMeTokenDao extends GenericDao<RememberMeToken, Long> {
}
