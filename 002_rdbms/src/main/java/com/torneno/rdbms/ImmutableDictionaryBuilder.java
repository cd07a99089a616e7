/*
 * Collects keys and values in two parallel lists in insertion order and passes both to an
 * ImmutableDictionary.
 */
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class ImmutableDictionaryBuilder {
  private final List<String> keys = new ArrayList<>();
  private final List<Value> values = new ArrayList<>();

  private ImmutableDictionaryBuilder() {

  }

  public static ImmutableDictionaryBuilder builder() {
    return new ImmutableDictionaryBuilder();
  }

  /**
   * Appends without checking for a repeated key and returns this so that calls can be chained.
   */
  public ImmutableDictionaryBuilder put(String key, Value value) {
    keys.add(key);
    values.add(value);

    return this;
  }

  public ImmutableDictionary build() {
    return new ImmutableDictionary(keys, values);
  }
}
