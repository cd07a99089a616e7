/*
 * Gives each comparison a display symbol and a flag telling whether a value follows;
 * GenericFilter.toString prints the field, the symbol and the value only when requiresArg is true.
 */
package com.torneno.common.query;

/**
 * The comparisons a filter can make. All but the null checks take a value.
 */
public enum FilterOperator {
  EQUALS("="),
  NOT_EQUALS("<>"),
  GREATER_THAN(">"),
  GREATER_EQUALS_THAN(">="),
  LESS_THAN("<"),
  LESS_EQUALS_THAN("<="),
  STARTS_WITH("starts with"),
  NOT_STARTS_WITH("not starts with"),
  ENDS_WITH("ends with"),
  NOT_ENDS_WITH("not ends with"),
  INCLUDES("includes"),
  NOT_INCLUDES("not includes"),
  IN("in"),
  NOT_IN("not in"),
  BETWEEN("between"),
  IS_NULL("is null", false),
  NOT_NULL("not null", false);

  private final String symbol;
  private final boolean requiresArg;

  /**
   * Delegates with requiresArg true, so only constants that pass false themselves, IS_NULL and
   * NOT_NULL, print no value.
   */
  FilterOperator(String symbol) {
    this(symbol, true);
  }

  FilterOperator(String symbol, boolean requiresArg) {
    this.symbol = symbol;
    this.requiresArg = requiresArg;
  }

  public String getSymbol() {
    return symbol;
  }

  public boolean requiresArg() {
    return requiresArg;
  }
}
