package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for EventFeedEntry.
 */
public interface FeedEntryDao extends GenericDao<EventFeedEntry, Long> {
}
