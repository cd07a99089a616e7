/*
 * Holds a criteria tree, the projected columns and the paging info as given, and answers false to
 * both grouping and search, so code reading a Query can treat it as a plain filtered select.
 * GenericBuilder.FilterOpLiteral.filter is a static shorthand that wraps a field, an operator and
 * a value in a GenericFilter.
 */
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A query of plain columns filtered by criteria: it neither groups nor searches.
 */
public class GenericQuery implements Query {
  private final Criteria criteria;
  private final Projection<Column> projection;
  private final PagingInfo pagingInfo;

  public GenericQuery(Criteria criteria, Projection<Column> projection, PagingInfo pagingInfo) {
    this.criteria = criteria;
    this.projection = projection;
    this.pagingInfo = pagingInfo;
  }

  @Override
  public boolean isGrouping() {
    return false;
  }

  @Override
  public boolean hasSearch() {
    return false;
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public Projection<Column> getProjection() {
    return projection;
  }

  @Override
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public String toString() {
    // Relies on the parts' own toString, so criteria built as AND of "a = 1" and "b is null" print
    // as AND[a = 1, b is null].
    return "GenericQuery[criteria=" + criteria + ", projection=" + projection + ", pagingInfo=" + pagingInfo + "]";
  }

  public static class GenericBuilder {
    public static class FilterOpLiteral {
      public static <T> Filter<T> filter(String field, FilterOperator operator, T value) {
        return new GenericFilter<T>(field, operator, value);
      }
    }
  }
}
