/*
 * Pairs a value with the Long id of its type; nothing checks the value against the type.
 */
package com.torneno.suiteapi.type;

/**
 * A value together with the id of its type.
 */
public class TypedValue {
  private final Long instanceType;
  private final Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  /**
   * E.g. (4L, "x") prints "TypedValue[type=4, value=x]".
   */
  @Override
  public String toString() {
    return "TypedValue[type=" + instanceType + ", value=" + value + "]";
  }
}
