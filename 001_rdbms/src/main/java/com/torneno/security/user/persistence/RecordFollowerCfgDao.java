package com.torneno.security.user.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.user.RecordFollowerCfg;

/**
 * Persistence operations for RecordFollowerCfg.
 */
public interface RecordFollowerCfgDao extends GenericDao<RecordFollowerCfg, Long> {
}
