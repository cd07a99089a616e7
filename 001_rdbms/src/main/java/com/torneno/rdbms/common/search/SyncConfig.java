/*
 * Holds mutable tuning values for a search index sync: two time offsets, two batch sizes, and
 * whether deleted objects are synced. Neither the constructor nor the setters check ranges, so
 * zero or negative values pass through unchanged. SearchIndexSyncTimerTask rewrites
 * syncDeletedObjects before each run, so the value given to the constructor holds only until the
 * first timer execution.
 */
package com.torneno.rdbms.common.search;

public class SyncConfig {
  private long offsetFromLastSyncMs;
  private long offsetFromSyncStartMs;
  private int batchSizeForLoadingObjectsFromDb;
  /**
   * Every SearchIndexSyncTimerTask execution overwrites this from its run counter, so a value set
   * between runs lasts only until the next run starts.
   */
  private boolean syncDeletedObjects;
  private int batchSizeForLoadingIdsFromSearchIdx;

  public SyncConfig(long offsetFromLastSyncMs, long offsetFromSyncStartMs, int batchSizeForLoadingObjectsFromDb, boolean syncDeletedObjects, int batchSizeForLoadingIdsFromSearchIdx) {
    this.offsetFromLastSyncMs = offsetFromLastSyncMs;
    this.offsetFromSyncStartMs = offsetFromSyncStartMs;
    this.batchSizeForLoadingObjectsFromDb = batchSizeForLoadingObjectsFromDb;
    this.syncDeletedObjects = syncDeletedObjects;
    this.batchSizeForLoadingIdsFromSearchIdx = batchSizeForLoadingIdsFromSearchIdx;
  }

  public long getOffsetFromLastSyncMs() {
    return offsetFromLastSyncMs;
  }

  public void setOffsetFromLastSyncMs(long offsetFromLastSyncMs) {
    this.offsetFromLastSyncMs = offsetFromLastSyncMs;
  }

  public long getOffsetFromSyncStartMs() {
    return offsetFromSyncStartMs;
  }

  public void setOffsetFromSyncStartMs(long offsetFromSyncStartMs) {
    this.offsetFromSyncStartMs = offsetFromSyncStartMs;
  }

  public int getBatchSizeForLoadingObjectsFromDb() {
    return batchSizeForLoadingObjectsFromDb;
  }

  public void setBatchSizeForLoadingObjectsFromDb(int batchSizeForLoadingObjectsFromDb) {
    this.batchSizeForLoadingObjectsFromDb = batchSizeForLoadingObjectsFromDb;
  }

  public boolean isSyncDeletedObjects() {
    return syncDeletedObjects;
  }

  public void setSyncDeletedObjects(boolean syncDeletedObjects) {
    this.syncDeletedObjects = syncDeletedObjects;
  }

  public int getBatchSizeForLoadingIdsFromSearchIdx() {
    return batchSizeForLoadingIdsFromSearchIdx;
  }

  public void setBatchSizeForLoadingIdsFromSearchIdx(int batchSizeForLoadingIdsFromSearchIdx) {
    this.batchSizeForLoadingIdsFromSearchIdx = batchSizeForLoadingIdsFromSearchIdx;
  }

  @Override
  public String toString() {
    // Lists every field in declaration order, giving a single line suitable for log output.
    return "SyncConfig[" +
      "offsetFromLastSyncMs=" + offsetFromLastSyncMs +
      ", offsetFromSyncStartMs=" + offsetFromSyncStartMs +
      ", batchSizeForLoadingObjectsFromDb=" + batchSizeForLoadingObjectsFromDb +
      ", syncDeletedObjects=" + syncDeletedObjects +
      ", batchSizeForLoadingIdsFromSearchIdx=" + batchSizeForLoadingIdsFromSearchIdx +
      "]";
  }
}
