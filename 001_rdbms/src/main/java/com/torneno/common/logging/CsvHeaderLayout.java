package com.torneno.common.logging;

/**
 * Forms of the timestamp column of a CSV log.
 */
public final class CsvHeaderLayout {
  private CsvHeaderLayout() {
  }

  public enum TimestampFormat {
    /** Milliseconds since the epoch. */
    NUMERIC_TIMESTAMP;

    String format(long timeStamp) {
      // Example: a time of 1500 ms after the epoch is written as 1500.
      return String.valueOf(timeStamp);
    }
  }
}
