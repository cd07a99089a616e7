/*
 * Long ids of data types for typed values. Each list id is its element's id plus 100, e.g. STRING
 * 4 gives LIST_OF_STRING 104.
 */
package com.torneno.type;

/**
 * Ids of the data types that typed values carry.
 */
public final class AppianTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long BOOLEAN = 2L;
  public static final Long TIMESTAMP = 3L;
  public static final Long STRING = 4L;
  public static final Long ENCRYPTED_TEXT = 5L;
  public static final Long TEMPO_FEED = 6L;

  public static final Long LIST_OF_INTEGER = 101L;
  public static final Long LIST_OF_TIMESTAMP = 103L;
  public static final Long LIST_OF_STRING = 104L;
  public static final Long LIST_OF_TEMPO_FEED = 106L;

  /**
   * Private, so the class holds constants only.
   */
  private AppianTypeLong() {
  }
}
