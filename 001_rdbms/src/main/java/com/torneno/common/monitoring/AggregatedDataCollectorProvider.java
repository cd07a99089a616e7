/*
 * Creates one AggregatedDataCollector per collector type on first request and returns that same
 * instance afterwards, so every caller adds to and reads the same static totals.
 */
package com.torneno.common.monitoring;

import java.util.EnumMap;
import java.util.Map;

/**
 * One shared collector per type.
 */
public final class AggregatedDataCollectorProvider {
  private static final Map<AggregatedDataCollectorType, AggregatedDataCollector> COLLECTORS =
      new EnumMap<AggregatedDataCollectorType, AggregatedDataCollector>(AggregatedDataCollectorType.class);

  private AggregatedDataCollectorProvider() {
  }

  /**
   * Synchronized on the class, so two first calls for one type cannot each create a collector and
   * lose the other's recorded data.
   */
  public static synchronized AggregatedDataCollector getAggregatedDataCollector(AggregatedDataCollectorType type) {
    AggregatedDataCollector collector = COLLECTORS.get(type);
    if (collector == null) {
      collector = new AggregatedDataCollector();
      COLLECTORS.put(type, collector);
    }
    return collector;
  }
}
