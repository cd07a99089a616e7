/*
 * The connectives a LogicalExpression applies to its list of conditions.
 */
package com.torneno.common.query;

public enum LogicalOperator {
  AND,
  OR,
  NOT
}
