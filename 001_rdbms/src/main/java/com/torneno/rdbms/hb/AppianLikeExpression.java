package com.torneno.rdbms.hb;

import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

/**
 * A LIKE on a property that matches the value literally: the wildcards % and _ in the value are
 * escaped, and the match mode decides where the value must occur. With ignoreCase both sides are
 * compared in lower case.
 */
public class AppianLikeExpression extends LikeExpression {
  private static final long serialVersionUID = 1L;
  private static final char ESCAPE_CHAR = '!';

  public AppianLikeExpression(String propertyName, String value, MatchMode matchMode, boolean ignoreCase) {
    super(propertyName, escape(value), matchMode, ESCAPE_CHAR, ignoreCase);
  }

  /**
   * Example: "50%_off!" becomes "50!%!_off!!". A null value throws NullPointerException.
   */
  private static String escape(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      // The escape character is escaped too; otherwise a literal '!' would escape the character
      // after it.
      if (c == ESCAPE_CHAR || c == '%' || c == '_') {
        sb.append(ESCAPE_CHAR);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
