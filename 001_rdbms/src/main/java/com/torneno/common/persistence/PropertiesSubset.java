package com.torneno.common.persistence;

import com.torneno.rdbms.PropertiesSubsetData;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A page of rows of selected properties, each row an Object[] in the order of the properties,
 * along with the total number of rows that match.
 */
public class PropertiesSubset implements PropertiesSubsetData {
  private final List<Object[]> results;
  /**
   * Counts every matching row, so it can exceed results.size() when results hold one page.
   */
  private final int totalCount;

  public PropertiesSubset(List<Object[]> results, int totalCount) {
    this.results = results;
    this.totalCount = totalCount;
  }

  @Override
  public List<Object[]> getResults() {
    return results;
  }

  @Override
  public int getTotalCount() {
    return totalCount;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> List<T> getColumnValuesByIndex(int index) {
    List<T> values = Lists.newArrayListWithCapacity(results.size());
    for (Object[] row : results) {
      // Index is zero-based in property order. An index past the row length throws
      // ArrayIndexOutOfBoundsException.
      values.add((T) row[index]);
    }
    return values;
  }

  /**
   * Gathers the rows and counts of several partial results into one.
   */
  public static class PropertiesSubsetBuilder {
    private final List<Object[]> results = Lists.newArrayList();
    private int totalCount = 0;

    public PropertiesSubsetBuilder(PagingInfo pagingInfo, List<String> propertyNames) {
    }

    /**
     * Rows are appended in the order of the calls.
     */
    public PropertiesSubsetBuilder addToResults(List<Object[]> rows) {
      results.addAll(rows);
      return this;
    }

    public PropertiesSubsetBuilder addToTotalCount(int count) {
      // Partial counts add up. For example, parts with 3 and 5 matches give 8.
      totalCount += count;
      return this;
    }

    public PropertiesSubset build() {
      return new PropertiesSubset(results, totalCount);
    }
  }
}
