package com.torneno.type;

/**
 * An object identified by a universally unique id.
 */
public interface Uuid {
  /**
   * The uuid is returned as Object, so callers must know its concrete type.
   */
  Object getUuid();
}
