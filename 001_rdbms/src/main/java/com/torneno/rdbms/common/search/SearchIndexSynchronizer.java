/*
 * Declares what a search index synchronizer offers: access to its SyncConfig and last sync
 * timestamp, an incremental sync that returns IndexUpdateStats, and operations to drop, rebuild or
 * optimize the index.
 */
package com.torneno.rdbms.common.search;

import com.torneno.common.search.SearchEngineException;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;

public interface SearchIndexSynchronizer {
  SyncConfig getSyncConfig();

  @VisibleForTesting
  boolean isSkipSync();

  @VisibleForTesting
  void setSkipSync(boolean skipSync);

  Timestamp getLastSyncTs();

  void setLastSyncTs(Timestamp lastSyncTs);

  IndexUpdateStats sync() throws SearchEngineException;

  void drop() throws SearchEngineException;

  IndexUpdateStats dropCreate() throws SearchEngineException;

  void optimize();
}
