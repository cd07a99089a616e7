/*
 * Pairs the rows read from a result set with a flag telling whether rows beyond the row limit were
 * left unread.
 */
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;

import java.util.List;

public final class ProcessedResultSet {
  private final List<ImmutableDictionary> value;
  private final boolean isTruncated;

  /**
   * Private, so instances come only from the two factory methods, and each factory fixes the
   * truncation flag.
   */
  private ProcessedResultSet(List<ImmutableDictionary> value, boolean isTruncated) {
    this.value = value;
    this.isTruncated = isTruncated;
  }

  public List<ImmutableDictionary> getValue() {
    return value;
  }

  public boolean isTruncated() {
    return isTruncated;
  }

  public static ProcessedResultSet getProcessedResultSetNotTruncated(List<ImmutableDictionary> value) {
    return new ProcessedResultSet(value, false);
  }

  public static ProcessedResultSet getProcessedResultSetTruncated(List<ImmutableDictionary> value) {
    return new ProcessedResultSet(value, true);
  }

}
