package com.torneno.type.model;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for DatatypeModel.
 */
public interface DatatypeModelDao extends GenericDao<DatatypeModel, Long> {
}
