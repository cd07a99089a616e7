package com.torneno.common.search;

import java.util.List;

/**
 * One page of search hits together with the number of hits of the whole query.
 */
public class SearchResult<T> {
  private final List<T> results;
  private final int totalCount;

  public SearchResult(List<T> results, int totalCount) {
    this.results = results;
    this.totalCount = totalCount;
  }

  public List<T> getResults() {
    return results;
  }

  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public String toString() {
    return "SearchResult[totalCount=" + totalCount + ", results=" + results + "]";
  }
}
