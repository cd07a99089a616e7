/*
 * Declares a loader that returns a paged iterator over items updated between two timestamps,
 * fetched in batches of a given size.
 */
package com.torneno.rdbms.common.search;

import com.torneno.common.collect.PageIterator;

import java.sql.Timestamp;

public interface DeltaLoader<T> {
  PageIterator<T> getUpdatesIterator(Timestamp minUpdtTs, Timestamp maxUpdtTs, int updatesBatchSize);
}
