package com.torneno.suiteapi.common.paging;

import java.util.Collections;
import java.util.List;

/**
 * A page request: the index of the first row, the number of rows (-1 for all rows, 0 for none)
 * and the sort.
 */
public class PagingInfo {
  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize, SortInfo sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // A null sort gives an empty list, never null. The list returned is immutable.
    this.sort = sort == null ? Collections.<SortInfo>emptyList() : Collections.singletonList(sort);
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  @Override
  public String toString() {
    return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sort + "]";
  }
}
