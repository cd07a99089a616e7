/*
 * Keeps one process-wide static count per metric key; both methods lock the class, so concurrent
 * increments are not lost.
 */
package com.torneno.common.monitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts product metric events per metric key.
 */
public final class ProductMetricsAggregatedDataCollector {
  private static final Map<String, Long> COUNTS = new HashMap<String, Long>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static synchronized void recordData(String metricKey) {
    Long count = COUNTS.get(metricKey);
    // A first event stores 1; each later one replaces the count with count + 1, e.g. 3 becomes 4.
    COUNTS.put(metricKey, count == null ? 1L : count + 1);
  }

  /**
   * A key never recorded reads as 0 rather than null.
   */
  public static synchronized long getCount(String metricKey) {
    Long count = COUNTS.get(metricKey);
    return count == null ? 0L : count;
  }
}
