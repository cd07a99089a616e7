package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.User;

/**
 * Persistence operations for User.
 */
public interface UserDao extends GenericDao<User, Long> {
}
