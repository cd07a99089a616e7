package com.torneno.common.query;

/**
 * A filter on a field with an operator and a value of type T.
 */
public class GenericFilter<T> implements Filter<T> {
  private final String field;
  private final FilterOperator operator;
  private final T value;

  public GenericFilter(String field, FilterOperator operator, T value) {
    this.field = field;
    this.operator = operator;
    this.value = value;
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public FilterOperator getOperator() {
    return operator;
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Gives "age > 30", or "age is null" with no value. A null value with an operator that takes
    // one prints "null".
    return field + " " + operator.getSymbol() + (operator.requiresArg() ? " " + value : "");
  }
}
