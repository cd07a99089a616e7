package com.torneno.common.monitoring;

import com.torneno.rdbms.PerformanceLog;

import java.util.Arrays;
import java.util.List;

/**
 * One data store operation: where it ran, whether it succeeded, and its times.
 */
public class DataStoreLoggingData {
  final String dataStore;
  final String entity;
  final String opName;
  final PerformanceLog.OpType opType;
  /**
   * A failed operation is counted as a failure, and its times are still summed.
   */
  final boolean success;
  final long prepareTime;
  final long executeTime;
  final long transformTime;

  public DataStoreLoggingData(String dataStore, String entity, String opName, PerformanceLog.OpType opType,
      boolean success, long prepareTime, long executeTime, long transformTime) {
    this.dataStore = dataStore;
    this.entity = entity;
    this.opName = opName;
    this.opType = opType;
    this.success = success;
    this.prepareTime = prepareTime;
    this.executeTime = executeTime;
    this.transformTime = transformTime;
  }

  /**
   * The operations with the same key are aggregated together.
   */
  List<Object> getKey() {
    // The element order must match the lookup in AggregatedDataCollector.getTotals. Null elements
    // are allowed and compare equal to null.
    return Arrays.<Object>asList(dataStore, entity, opName, opType);
  }
}
