package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A query on one entity: the condition rows must meet, the columns to return and the page.
 */
public interface Query {
  /**
   * GenericQuery answers false here and in hasSearch.
   */
  boolean isGrouping();

  boolean hasSearch();

  Criteria getCriteria();

  Projection<Column> getProjection();

  PagingInfo getPagingInfo();
}
