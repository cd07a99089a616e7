/*
 * Hamcrest matcher for result-set rows held as ImmutableDictionary. The key counts must agree,
 * each expected key must be found in the actual row, and values are compared by type, with a
 * numeric tolerance for DOUBLE and TIMESTAMP.
 */
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class IsRsRowEqual extends TypeSafeMatcher<ImmutableDictionary> {
  private final ImmutableDictionary dictionary;

  private static final double TIMESTAMP_COMPARISON_THRESHOLD = 3.2411e-07;
  /**
   * Tolerance for mismatch between two doubles.
   */
  public static final double DOUBLE_COMPARISON_TOLERANCE = 1.0e-6;

  public IsRsRowEqual(ImmutableDictionary dictionary) {
    this.dictionary = dictionary;
  }

  /**
   * Compare two ImmutableDictionaries to see if they are the same
   */
  @Override
  protected boolean matchesSafely(ImmutableDictionary otherDictionary) {
    // Because sizes are checked first, an actual row with extra keys fails even though the loop
    // only walks the expected keys.
    if (dictionary.keys().size() != otherDictionary.keys().size()) {
      return false;
    }
    for (String key : dictionary.getKeys()) {
      Value<?> value = dictionary.get(key);
      Value<?> otherValue = otherDictionary.get(key);
      // Falls back to the upper-case and then the lower-case form of the key, so a value stored
      // under an all-upper or all-lower-case label still matches.
      if (otherValue == null) {
	      otherValue = otherDictionary.get(key.toUpperCase());
      }
      if (otherValue == null) {
	      otherValue = otherDictionary.get(key.toLowerCase());
      }

      if (value == null || otherValue == null) {
        return false;
      }
      // Example: 1.0 and 1.00001 differ by 1e-5, which is not below the tolerance, so the match
      // fails; a difference of exactly the tolerance also fails.
      if (value.getType() == Type.DOUBLE) {
	      if (otherValue.getType() != Type.DOUBLE) {
		      return false;
	      } else if (Math.abs((Double) value.getValue() - (Double) otherValue.getValue()) >= DOUBLE_COMPARISON_TOLERANCE) {
		      return false;
	      }
      } else if (value.getType() == Type.TIMESTAMP) {
	      if (otherValue.getType() != Type.TIMESTAMP) {
		      return false;
	      } else if (Math.abs((Double) value.getValue() - (Double) otherValue.getValue()) >= TIMESTAMP_COMPARISON_THRESHOLD) {
		      return false;
	      }
      } else if (!value.equals(otherValue)){
        return false;
      }
    }
    return true;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("dictionary matches " + dictionary);
  }

  public static Matcher<ImmutableDictionary> rowEquals(ImmutableDictionary dictionary) {
    return new IsRsRowEqual(dictionary);
  }

}
