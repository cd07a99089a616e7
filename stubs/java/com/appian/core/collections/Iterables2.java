// Stand-in for outside code not served: collection helpers.
package com.appian.core.collections;

import java.util.Collection;

public final class Iterables2 {
  private Iterables2() {
  }

  public static boolean isNullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }
}
