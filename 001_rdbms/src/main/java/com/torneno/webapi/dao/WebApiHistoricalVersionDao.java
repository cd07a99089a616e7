package com.torneno.webapi.dao;

import com.torneno.common.persistence.GenericDao;
import com.torneno.webapi.WebApiHistoricalVersion;

/**
 * Persistence operations for WebApiHistoricalVersion.
 */
public interface WebApiHistoricalVersionDao extends GenericDao<WebApiHistoricalVersion, Long> {
}
