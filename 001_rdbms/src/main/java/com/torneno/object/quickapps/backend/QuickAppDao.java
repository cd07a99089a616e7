package com.torneno.object.quickapps.backend;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for QuickApp.
 */
public interface QuickAppDao extends GenericDao<QuickApp, Long> {
}
