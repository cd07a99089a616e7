package com.torneno.type;

import javax.xml.namespace.QName;

/**
 * An object that knows the qualified name of its data type.
 */
public interface HasTypeQName {
  /**
   * This is the qualified name of the data type, not of the instance.
   */
  QName getTypeQName();
}
