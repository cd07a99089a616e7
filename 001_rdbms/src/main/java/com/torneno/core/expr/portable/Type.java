package com.torneno.core.expr.portable;

/**
 * Constants of the expression types.
 */
public final class Type {
  /** The number a boolean true is stored as. */
  public static final long BOOLEAN_TRUE = 1;

  /**
   * Private so the class only holds constants.
   */
  private Type() {
  }
}
