/*
 * Collects the time window and counts for one search index update: four timestamps fixed at
 * construction, an elapsed time, and per-entity tallies of indexed and deleted objects. Instances
 * come from build, or from buildNoSync when there is no update range. Callers add counts through
 * the two add methods and call stopTimer at the end, which sets totalTimeMs from startTs. The
 * getters hand out the live maps rather than copies, and nothing here is synchronized.
 */
package com.torneno.rdbms.common.search;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexUpdateStats {
  private final Timestamp previousSyncTs;
  private final Timestamp startTs;
  private final Timestamp updateFromTs;
  private final Timestamp updateToTs;
  private long totalTimeMs = 0;

  private long totalNumObjectIndexed = 0;
  /**
   * A LinkedHashMap, so toString lists entities in the order they were first counted.
   */
  private Map<String, Long> numObjectsIndexedPerEntity = new LinkedHashMap<String, Long>();
  private long totalNumObjectsDeleted = 0;
  private Map<String, Long> numObjectsDeletedPerEntity = new LinkedHashMap<String, Long>();

  private IndexUpdateStats(Timestamp previousSyncTs, Timestamp startTs, Timestamp updateFromTs, Timestamp updateToTs) {
    this.previousSyncTs = previousSyncTs;
    this.startTs = startTs;
    this.updateFromTs = updateFromTs;
    this.updateToTs = updateToTs;
  }

  public static IndexUpdateStats build(Timestamp previousSyncTs, Timestamp startTs, Timestamp updateFromTs, Timestamp updateToTs) {
    return new IndexUpdateStats(previousSyncTs, startTs, updateFromTs, updateToTs);
  }

  /**
   * Stamps startTs with the current clock and sets both window bounds to time 0, which marks a run
   * with no update range; tsToString shows such a bound followed by "(0)".
   */
  public static IndexUpdateStats buildNoSync(Timestamp previousSyncTs) {
    Timestamp startTs = ts(System.currentTimeMillis());
    return new IndexUpdateStats(previousSyncTs, startTs, ts(0), ts(0));
  }

  public Timestamp getPreviousSyncTs() {
    return previousSyncTs;
  }

  public Timestamp getUpdateFromTs() {
    return updateFromTs;
  }

  public Timestamp getUpdateToTs() {
    return updateToTs;
  }

  public Timestamp getStartTs() {
    return startTs;
  }

  public long getTotalTimeMs() {
    return totalTimeMs;
  }

  public void setTotalTimeMs(long totalTimeMs) {
    this.totalTimeMs = totalTimeMs;
  }

  public long getTotalNumObjectIndexed() {
    return totalNumObjectIndexed;
  }

  public Map<String, Long> getNumObjectsIndexedPerEntity() {
    return numObjectsIndexedPerEntity;
  }

  public long getTotalNumObjectsDeleted() {
    return totalNumObjectsDeleted;
  }

  public Map<String, Long> getNumObjectsDeletedPerEntity() {
    return numObjectsDeletedPerEntity;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("IndexUpdateStats[")
      .append("previousSyncTs=").append(tsToString(this.previousSyncTs))
      .append(", startTs=").append(tsToString(this.startTs))
      .append(", updateFromTs=").append(tsToString(this.updateFromTs))
      .append(", updateToTs=").append(tsToString(this.updateToTs));
    sb
      .append(", totalTimeMs=").append(this.totalTimeMs);
    sb
      .append(", totalNumObjectIndexed=").append(this.totalNumObjectIndexed)
      .append(", numObjectsIndexedPerEntity=").append(this.numObjectsIndexedPerEntity)
      .append(", totalNumObjectsDeleted=").append(this.totalNumObjectsDeleted)
      .append(", numObjectsDeletedPerEntity=").append(this.numObjectsDeletedPerEntity)
      .append("]");
    return sb.toString();
  }

  /**
   * Puts the millisecond value in parentheses after the timestamp's text; a null timestamp prints
   * as "null" with nothing after it, because string concatenation renders null that way.
   */
  public static String tsToString(Timestamp ts) {
    return ts + (ts == null ? "" : " (" + ts.getTime() + ")");
  }

  /**
   * Measures elapsed time from startTs, not from construction; for example, a startTs of 1000 ms
   * and a call at 4500 ms gives 3500. A later call overwrites the value. Returns this so the call
   * can be chained into a return statement.
   */
  public IndexUpdateStats stopTimer() {
    totalTimeMs = System.currentTimeMillis() - startTs.getTime();
    return this;
  }

  /**
   * Adds to both the grand total and the entity's own entry, and an entity seen for the first time
   * starts from 0. Two calls for the same name with 5 and 3 leave 8 in its entry and add 8 to the
   * total. Negative counts are not rejected and lower both.
   */
  public void addToIndexedObjectsCount(String entityName, int numIndexedObjects) {
    totalNumObjectIndexed += numIndexedObjects;
    Long currentCount = numObjectsIndexedPerEntity.get(entityName);
    if (currentCount == null) {
      currentCount = Long.valueOf(0);
    }
    numObjectsIndexedPerEntity.put(entityName, currentCount + numIndexedObjects);
  }

  /**
   * Does the same bookkeeping as the indexed count, using the separate deletion total and deletion
   * map.
   */
  public void addToDeletedObjectsCount(String entityName, int numDeletedObjects) {
    totalNumObjectsDeleted += numDeletedObjects;
    Long currentCount = numObjectsDeletedPerEntity.get(entityName);
    if (currentCount == null) {
      currentCount = Long.valueOf(0);
    }
    numObjectsDeletedPerEntity.put(entityName, currentCount + numDeletedObjects);
  }

  private static Timestamp ts(long time) {
    return new Timestamp(time);
  }
}
