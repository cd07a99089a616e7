package com.torneno.record.persistence;

import com.torneno.common.persistence.GenericDao;
import com.torneno.record.domain.RecordType;

/**
 * Persistence operations for RecordType.
 */
public interface RecordTypeDao extends GenericDao<RecordType, Long> {
}
