/*
 * Walks a result set one page at a time, fetching each page lazily through getPage with a
 * PagingInfo holding the next start index, the batch size and the sort. hasNext fetches and caches
 * the upcoming page; next returns it, then advances the start index and clears the cache.
 * Iteration ends at the first empty page, so a short last page costs one more fetch.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.collect.PageIterator;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.annotations.GwtCompatible;

import java.util.List;
import java.util.NoSuchElementException;

@GwtCompatible
public abstract class AbstractPageIterator<T> implements PageIterator<T> {
  private final SortInfo sortParams;

  private final int batchSize;

  private PagingInfo nextPagingParams;

  /**
   * Null means the next page is not fetched yet; once set, repeated hasNext calls reuse the cached
   * page.
   */
  private Boolean hasNextPage = null;

  private List<T> nextPage = null;

  public AbstractPageIterator(SortInfo sortParams, int batchSize) {
    this.sortParams = sortParams;
    this.batchSize = batchSize;
    nextPagingParams = new PagingInfo(0, batchSize, sortParams);
  }

  protected SortInfo getSortParams() {
    return sortParams;
  }

  protected int getBatchSize() {
    return batchSize;
  }

  @Override
  public boolean hasNext() {
    if (hasNextPage == null) {
      nextPage = getPage(nextPagingParams);
      hasNextPage = !nextPage.isEmpty();
    }
    return hasNextPage;
  }

  @Override
  public List<T> next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    try {
      return nextPage;
    } finally {
      // With batch size 50 the start index goes 0, 50, 100.
      nextPagingParams = new PagingInfo(nextPagingParams.getStartIndex() + batchSize, batchSize,
              sortParams);
      hasNextPage = batchSize < 0 ? Boolean.FALSE : null; // a negative batch size ("no limit") gets all rows in one page
      nextPage = null;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  protected abstract List<T> getPage(PagingInfo pagingParams);

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("[nextPagingParams=").append(nextPagingParams).append("]");
    return builder.toString();
  }
}
