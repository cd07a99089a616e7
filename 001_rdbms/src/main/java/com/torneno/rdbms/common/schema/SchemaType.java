/*
 * Two kinds of schema layout, with no behavior of their own.
 */
package com.torneno.rdbms.common.schema;

/**
 * Schema types.
 */
public enum SchemaType {
  TRADITIONAL,
  EAV;
}
