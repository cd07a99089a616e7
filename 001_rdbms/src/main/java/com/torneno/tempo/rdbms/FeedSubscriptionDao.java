package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for FeedSubscription.
 */
public interface FeedSubscriptionDao extends GenericDao<FeedSubscription, Long> {
}
