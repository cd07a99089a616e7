package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for Feed.
 */
public interface FeedDao extends GenericDao<Feed, Long> {
}
