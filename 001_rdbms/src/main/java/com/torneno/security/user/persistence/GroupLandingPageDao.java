package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.GroupLandingPage;

/**
 * Persistence operations for GroupLandingPage.
 */
public interface GroupLandingPageDao extends GenericDao<GroupLandingPage, Long> {
}
