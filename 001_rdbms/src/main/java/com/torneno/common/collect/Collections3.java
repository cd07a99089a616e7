/*
 * Returns true only for a non-null collection with at least one element.
 */
package com.torneno.common.collect;

import java.util.Collection;

public final class Collections3 {
  private Collections3() {
  }

  public static boolean isNotNullOrEmpty(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }
}
