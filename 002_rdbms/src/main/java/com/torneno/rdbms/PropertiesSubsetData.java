package com.torneno.rdbms;

import java.util.List;

/**
 * The paging API returns a set of results, and a total count for query pagination.
 */
public interface PropertiesSubsetData {

  /**
   * @return the objects that were returned.
   */
  List<Object[]> getResults();

  /**
   * Gets the total # of possible items in the returned result set, based upon the query parameters.
   *
   * @return the total # of possible items in the returned result set, based upon the query parameters.
   */
  int getTotalCount();

  <T> List<T> getColumnValuesByIndex(int columnIndex);
}
