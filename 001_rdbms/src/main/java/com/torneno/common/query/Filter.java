package com.torneno.common.query;

/**
 * Compares one field with a value.
 */
public interface Filter<T> extends Criteria {
  String getField();

  FilterOperator getOperator();

  /**
   * Meaningful only when getOperator().requiresArg() is true.
   */
  T getValue();
}
