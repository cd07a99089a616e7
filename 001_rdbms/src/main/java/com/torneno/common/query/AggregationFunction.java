/*
 * Names five aggregates: sum, average, maximum, minimum and count.
 */
package com.torneno.common.query;

public enum AggregationFunction {
  SUM,
  AVG,
  MAX,
  MIN,
  COUNT
}
