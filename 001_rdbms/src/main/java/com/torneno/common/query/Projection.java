package com.torneno.common.query;

import java.util.List;

/**
 * The columns a query returns, in order.
 */
public class Projection<C> {
  private final List<C> columns;

  public Projection(List<C> columns) {
    this.columns = columns;
  }

  /**
   * The list as given, in the order the query returns the columns.
   */
  public List<C> getColumns() {
    return columns;
  }

  @Override
  public String toString() {
    return columns.toString();
  }
}
