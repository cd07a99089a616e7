package com.torneno.common.query;

import java.util.List;

/**
 * Joins conditions with AND or OR, or negates one condition with NOT.
 */
public class LogicalExpression<T> implements Criteria {
  private final LogicalOperator operator;
  private final List<Criteria> conditions;

  public LogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    this.operator = operator;
    // For NOT the list holds the single condition to negate.
    this.conditions = conditions;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  public String toString() {
    // Prints as, for example, AND[a = 1, b > 2].
    return operator + conditions.toString();
  }
}
