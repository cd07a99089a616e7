package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.FollowerCfg;

/**
 * Persistence operations for FollowerCfg.
 */
public interface FollowerCfgDao extends GenericDao<FollowerCfg, Long> {
}
