package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.Group;

/**
 * Persistence operations for Group.
 */
public interface GroupDao extends GenericDao<Group, Long> {
}
