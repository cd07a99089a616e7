package com.torneno.webapi.dao;

import com.torneno.common.persistence.GenericDao;
import com.torneno.webapi.WebApi;

/**
 * Persistence operations for WebApi.
 */
public interface WebApiDao extends GenericDao<WebApi, Long> {
}
