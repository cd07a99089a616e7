/*
 * Holds one shared GMT time zone constant; the private constructor prevents instances.
 */
package com.torneno.util;

import java.util.TimeZone;

public final class TimeZoneUtils {
  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  private TimeZoneUtils() {
  }
}
