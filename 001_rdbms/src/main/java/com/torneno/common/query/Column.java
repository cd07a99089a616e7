package com.torneno.common.query;

/**
 * A projected field of a query.
 */
public class Column {
  private final String field;

  public Column(String field) {
    this.field = field;
  }

  public String getField() {
    return field;
  }

  @Override
  public String toString() {
    // The bare field name, so a projection prints as its field list.
    return field;
  }
}
