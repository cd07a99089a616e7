package com.torneno.rdbms.config;

/**
 * Mutable holder of search index sync settings. Setters apply no validation, so any value,
 * including zero or negative, is stored as given.
 */
public class SearchConfig implements Cloneable {

  private String searchIndexDirectoryPath;
  private boolean syncOnInitialize;
  private long syncPeriodMs;
  private int deletionsSyncFrequency;
  private long offsetFromLastSyncMs;
  private long offsetFromSyncStartMs;
  private int batchSizeForLoadingObjectsFromDb;
  private int batchSizeForLoadingIdsFromSearchIdx;
  private boolean unlockSearchIndexWhenUnused;

  /**
   * @param searchIndexDirectoryPath
   *          - Relative or absolute path of the search index directory.
   * @param syncOnInitialize
   *          - If true, synchronize the search index with the database on initialization.
   * @param syncPeriodMs
   *          - Period for resyncing the search index with the database.
   * @param deletionsSyncFrequency
   *          - How often the check for deleted records is done.
   * @param offsetFromLastSyncMs
   *          - Offset applied to the starting date/time of a subsequent sync.
   * @param offsetFromSyncStartMs
   *          - Offset applied to the ending date/time of a subsequent sync, measured from the time the sync started.
   * @param batchSizeForLoadingObjectsFromDb
   *          - Number of objects to load at one time for insertions.
   * @param batchSizeForLoadingIdsFromSearchIdx
   *          - Number of objects to load at one time for updates/deletions checks.
   * @param unlockSearchIndexWhenUnused
   *          - Whether the search index may be unlocked while it is not in use.
   */
  public SearchConfig(String searchIndexDirectoryPath, boolean syncOnInitialize, long syncPeriodMs,
      int deletionsSyncFrequency, long offsetFromLastSyncMs, long offsetFromSyncStartMs,
      int batchSizeForLoadingObjectsFromDb, int batchSizeForLoadingIdsFromSearchIdx,
      boolean unlockSearchIndexWhenUnused) {
    this.searchIndexDirectoryPath = searchIndexDirectoryPath;
    this.syncOnInitialize = syncOnInitialize;
    this.syncPeriodMs = syncPeriodMs;
    this.deletionsSyncFrequency = deletionsSyncFrequency;
    this.offsetFromLastSyncMs = offsetFromLastSyncMs;
    this.offsetFromSyncStartMs = offsetFromSyncStartMs;
    this.batchSizeForLoadingObjectsFromDb = batchSizeForLoadingObjectsFromDb;
    this.batchSizeForLoadingIdsFromSearchIdx = batchSizeForLoadingIdsFromSearchIdx;
    this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;
  }

  /**
   * A shallow copy. All fields are primitives or an immutable String, so the copy shares no
   * mutable state.
   */
  @Override
  public SearchConfig clone() throws CloneNotSupportedException {
    return (SearchConfig)super.clone();
  }

  public String getSearchIndexDirectoryPath() {
    return searchIndexDirectoryPath;
  }

  public void setSearchIndexDirectoryPath(String searchIndexDirectoryPath) {
    this.searchIndexDirectoryPath = searchIndexDirectoryPath;
  }

  public boolean isSyncOnInitialize() {
    return syncOnInitialize;
  }

  public void setSyncOnInitialize(boolean syncOnInitialize) {
    this.syncOnInitialize = syncOnInitialize;
  }

  public long getSyncPeriodMs() {
    return this.syncPeriodMs;
  }

  public void setSyncPeriodMs(long syncPeriodMs) {
    this.syncPeriodMs = syncPeriodMs;
  }

  public int getDeletionsSyncFrequency() {
    return this.deletionsSyncFrequency;
  }

  public void setDeletionsSyncFrequency(int deletionsSyncFrequency) {
    this.deletionsSyncFrequency = deletionsSyncFrequency;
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

  public int getBatchSizeForLoadingIdsFromSearchIdx() {
    return batchSizeForLoadingIdsFromSearchIdx;
  }

  public void setBatchSizeForLoadingIdsFromSearchIdx(int batchSizeForLoadingIdsFromSearchIdx) {
    this.batchSizeForLoadingIdsFromSearchIdx = batchSizeForLoadingIdsFromSearchIdx;
  }

  public boolean isUnlockSearchIndexWhenUnused() {
    return unlockSearchIndexWhenUnused;
  }

  public void setUnlockSearchIndexWhenUnused(boolean unlockSearchIndexWhenUnused) {
    this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;
  }

  /**
   * Turns off both sync-on-init and the scheduled sync.
   */
  public void configureNoSyncOnInitAndNoScheduledSync() {
    setSyncOnInitialize(false);
    setSyncPeriodMs(0);
  }

  /**
   * Lists every field, so a field added later must also be appended here to stay visible in logs.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SearchConfig[");
    sb.append("searchIndexDir=").append(searchIndexDirectoryPath);
    sb.append(", syncOnInit=").append(syncOnInitialize);
    sb.append(", syncPeriodMs=").append(syncPeriodMs);
    sb.append(", deletionsSyncFrequency=").append(deletionsSyncFrequency);
    sb.append(", offsetFromLastSyncMs=").append(offsetFromLastSyncMs);
    sb.append(", offsetFromSyncStartMs=").append(offsetFromSyncStartMs);
    sb.append(", batchSizeForLoadingObjectsFromDb=").append(batchSizeForLoadingObjectsFromDb);
    sb.append(", batchSizeForLoadingIdsFromSearchIdx=").append(batchSizeForLoadingIdsFromSearchIdx);
    sb.append(", unlockSearchIndexWhenUnused=").append(unlockSearchIndexWhenUnused);
    sb.append("]");
    return sb.toString();
  }
}
