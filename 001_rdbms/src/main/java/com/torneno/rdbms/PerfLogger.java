/*
 * Defines a callback that receives an operation's failure flag and its elapsed times per WorkType.
 */
package com.torneno.rdbms;

import java.util.Map;

public interface PerfLogger{
  public void writePerfLog(boolean failure, Map<PerformanceLog.WorkType,Long> times);
}
