// Stand-in for outside code not served: short string forms of objects and collections for logs.
package com.appian.core.base;

import com.google.common.base.Function;

import java.util.Collection;

public final class ToStringFunction {

  private static final Function<Object, String> IDENTITY_SIMPLE_CLASS_NAME = new Function<Object, String>() {
    @Override
    public String apply(Object o) {
      if (o == null) {
        return "null";
      }
      return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
  };

  private ToStringFunction() {
  }

  /**
   * @return a function giving the simple class name and identity hash code, e.g. "Foo@1b6d3586"
   */
  public static Function<Object, String> identitySimpleClassNameToString() {
    return IDENTITY_SIMPLE_CLASS_NAME;
  }

  /**
   * Appends at most maxElements elements of the collection, then the number of elements left out.
   */
  public static StringBuilder append(StringBuilder sb, Collection<?> collection, int maxElements) {
    if (collection == null) {
      return sb.append("null");
    }
    sb.append('[');
    int i = 0;
    for (Object o : collection) {
      if (i == maxElements) {
        sb.append(", ...(").append(collection.size() - maxElements).append(" more)");
        break;
      }
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(o);
      i++;
    }
    return sb.append(']');
  }
}
