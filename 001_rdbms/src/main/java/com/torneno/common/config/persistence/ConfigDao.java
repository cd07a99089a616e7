package com.torneno.common.config.persistence;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for Config.
 */
public interface ConfigDao extends GenericDao<Config, Long> {
}
