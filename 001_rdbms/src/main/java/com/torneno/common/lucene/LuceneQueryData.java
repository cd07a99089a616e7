package com.torneno.common.lucene;

import org.apache.lucene.search.Query;

/**
 * A Lucene query and the page of hits wanted from it; a negative batch size means all hits.
 */
public class LuceneQueryData {
  private final Query query;
  private final int startIndex;
  private final int batchSize;

  /**
   * Not checked here. Example: start 20 with batch 10 asks for hits 20 to 29, counting from zero.
   */
  public LuceneQueryData(Query query, int startIndex, int batchSize) {
    this.query = query;
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public Query getQuery() {
    return query;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "LuceneQueryData[query=" + query + ", startIndex=" + startIndex + ", batchSize=" + batchSize + "]";
  }
}
