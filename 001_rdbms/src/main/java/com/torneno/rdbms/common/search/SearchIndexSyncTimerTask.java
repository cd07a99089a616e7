/*
 * Runs one search index sync each time the timer fires for a single data source, and decides
 * before each run whether deleted objects are included. execute sets that flag on the
 * synchronizer's SyncConfig, updates a counter of runs since deletions were last synced, calls
 * sync, and passes the resulting stats to every registered observer. The delay between runs is
 * fixed at construction and must be positive. reinstantiate builds a copy that carries the counter
 * over, so the deletion cadence continues on the new instance.
 */
package com.torneno.rdbms.common.search;

import com.torneno.common.ReschedulingTimerTask;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

public class SearchIndexSyncTimerTask extends ReschedulingTimerTask {

  private static final Logger LOG = Logger.getLogger(SearchIndexSyncTimerTask.class);
  static final int MAX_NUM_CONSECUTIVE_ERRORS_LOGGED_TO_WARN = 4;
  static final int NUM_ERRORS_TO_SKIP_LOGGING = 9;

  private final long nextRunDelayMs;
  private final String dataSourceKey;
  private final SearchIndexSynchronizer searchIndexSynchronizer;
  private final int deletionsSyncFrequency;
  private int numSyncsWithoutSynchronizingDeletions;

  public SearchIndexSyncTimerTask(String dataSourceKey, SearchIndexSynchronizer searchIndexSynchronizer, Timer timer, long nextRunDelayMs, int deletionsSyncFrequency) {
    super(timer);
    Preconditions.checkArgument(nextRunDelayMs > 0, "nextRunDelayMs");
    this.nextRunDelayMs = nextRunDelayMs;
    this.dataSourceKey = dataSourceKey;
    this.searchIndexSynchronizer = searchIndexSynchronizer;
    this.deletionsSyncFrequency = deletionsSyncFrequency;
    this.numSyncsWithoutSynchronizingDeletions = 0;
  }

  private SearchIndexSyncTimerTask(SearchIndexSyncTimerTask rhs) {
    super(rhs);
    this.nextRunDelayMs = rhs.nextRunDelayMs;
    this.dataSourceKey = rhs.dataSourceKey;
    this.searchIndexSynchronizer = rhs.searchIndexSynchronizer;
    this.deletionsSyncFrequency = rhs.deletionsSyncFrequency;
    this.numSyncsWithoutSynchronizingDeletions = rhs.numSyncsWithoutSynchronizingDeletions;
  }

  @Override
  public String toString() {
    return super.toString() + "[" + dataSourceKey + ", searchIdxMgr=" + searchIndexSynchronizer + ", delayMs=" + nextRunDelayMs + "]";
  }

  private void notifyObservers(IndexUpdateStats stats) {
    // Each observer is called inside its own try block, so an observer that throws is logged and
    // the remaining observers are still notified.
    for (Observer o : observers) {
      try {
        o.notify(stats);
      } catch (Exception e) {
        LOG.error("Error notifying observer " + o + ". stats=" + stats, e);
      }
    }
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_SHOULD_BE_FINAL", justification = "observers is mutated in other places.")
  public static List<Observer> observers = new ArrayList<Observer>();

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  protected String getTimerTaskName() {
    return "Search index sync: " + dataSourceKey;
  }

  @Override
  protected boolean skipExecution() {
    return false;
  }

  @Override
  protected long getNextExecutionDelayMs() {
    return nextRunDelayMs;
  }

  @Override
  protected long getLogExecutionTimeAtInfoThresholdMs() {
    return 100;
  }

  @Override
  protected void execute() throws Exception {
    boolean syncDeletions = false;
    // With frequency 3 and a fresh counter, the checks compare 1, 2 and then 3 against 3. Only the
    // third run syncs deletions, and it resets the counter to 0. A frequency of 1 syncs deletions
    // on every run.
    if (deletionsSyncFrequency != 0) { // 0 means never
      syncDeletions = (numSyncsWithoutSynchronizingDeletions + 1 >= deletionsSyncFrequency);
    }
    searchIndexSynchronizer.getSyncConfig().setSyncDeletedObjects(syncDeletions);
    numSyncsWithoutSynchronizingDeletions = syncDeletions ? 0 : numSyncsWithoutSynchronizingDeletions + 1;
    if (LOG.isInfoEnabled()) {
      LOG.info("[" + getTimerTaskName() + "] Will " + (syncDeletions ? "not " : "") + "ignore deleted objects during this sync");
    }

    IndexUpdateStats stats = searchIndexSynchronizer.sync();
    notifyObservers(stats);
  }

  @Override
  protected ReschedulingTimerTask reinstantiate() {
    return new SearchIndexSyncTimerTask(this);
  }

  public static interface Observer {
    void notify(IndexUpdateStats stats);
  }
}
