package com.torneno.common.monitoring;

import com.torneno.rdbms.PerformanceLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums the data store operations it is given, per data store, entity, operation name and type.
 */
public class AggregatedDataCollector {

  /**
   * Totals of one kind of operation.
   */
  public static class Totals {
    public long count;
    public long failureCount;
    public long prepareTime;
    public long executeTime;
    public long transformTime;

    /**
     * Callers get a snapshot, so later recordData calls never change a Totals they already hold.
     */
    Totals copy() {
      Totals t = new Totals();
      t.count = count;
      t.failureCount = failureCount;
      t.prepareTime = prepareTime;
      t.executeTime = executeTime;
      t.transformTime = transformTime;
      return t;
    }
  }

  /**
   * Keys are the lists from DataStoreLoggingData.getKey. List equality compares element by
   * element, so operations with equal store, entity, name and type share one Totals.
   */
  private final Map<List<Object>, Totals> totals = new HashMap<List<Object>, Totals>();

  public synchronized void recordData(DataStoreLoggingData data) {
    Totals t = totals.get(data.getKey());
    if (t == null) {
      t = new Totals();
      totals.put(data.getKey(), t);
    }
    t.count++;
    // A failed operation adds to failureCount and still adds its times below.
    if (!data.success) {
      t.failureCount++;
    }
    t.prepareTime += data.prepareTime;
    t.executeTime += data.executeTime;
    t.transformTime += data.transformTime;
  }

  /**
   * A copy of the totals so far; all zero when no such operation was recorded.
   */
  public synchronized Totals getTotals(String dataStore, String entity, String opName, PerformanceLog.OpType opType) {
    Totals t = totals.get(Arrays.<Object>asList(dataStore, entity, opName, opType));
    // A fresh zeroed Totals, so an unknown key needs no null check.
    return t == null ? new Totals() : t.copy();
  }
}
