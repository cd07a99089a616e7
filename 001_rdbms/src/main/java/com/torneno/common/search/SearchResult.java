/*
 * Keeps the given list as is, so later changes to it show through getResults.
 */
package com.torneno.common.search;

import java.util.List;

/**
 * One page of search hits.
 */
public class SearchResult<T> {
  private final List<T> results;

  public SearchResult(List<T> results) {
    this.results = results;
  }

  public List<T> getResults() {
    return results;
  }
}
