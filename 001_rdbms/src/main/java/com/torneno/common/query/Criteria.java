package com.torneno.common.query;

/**
 * A condition of a query: a {@link Filter} or a {@link LogicalExpression} of conditions.
 */
public interface Criteria {
}
