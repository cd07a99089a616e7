package com.torneno.embedded.backend;

import com.torneno.common.persistence.GenericDao;
import com.torneno.embedded.EmbeddedSailTheme;

/**
 * Persistence operations for EmbeddedSailTheme.
 */
public interface EmbeddedSailThemeDao extends GenericDao<EmbeddedSailTheme, Long> {
}
