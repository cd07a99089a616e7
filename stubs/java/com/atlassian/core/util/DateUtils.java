// Stand-in for com.atlassian.core.util.DateUtils (outside code not served): only the Duration units
// the settings read.
package com.atlassian.core.util;

public class DateUtils {

  /**
   * A unit in which a duration setting is written.
   */
  public enum Duration {
    SECOND(1000L);

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
