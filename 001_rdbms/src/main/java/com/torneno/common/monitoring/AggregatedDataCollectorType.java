/*
 * Keys the shared collectors held by AggregatedDataCollectorProvider, one per constant.
 */
package com.torneno.common.monitoring;

public enum AggregatedDataCollectorType {
  DATA_STORE
}
