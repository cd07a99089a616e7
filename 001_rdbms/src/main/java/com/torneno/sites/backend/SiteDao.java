package com.torneno.sites.backend;

import com.torneno.common.persistence.GenericDao;
import com.torneno.sites.SiteTemplate;

/**
 * Persistence operations for SiteTemplate.
 */
public interface SiteDao extends GenericDao<SiteTemplate, Long> {
}
