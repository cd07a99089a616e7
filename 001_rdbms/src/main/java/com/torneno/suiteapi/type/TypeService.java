package com.torneno.suiteapi.type;

/**
 * Service of the type system that data transfer objects are bound to.
 */
public interface TypeService {
}
