package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for FeedEntryFavorite.
 */
public interface FeedEntryFavoriteDao extends GenericDao<FeedEntryFavorite, Long> {
}
