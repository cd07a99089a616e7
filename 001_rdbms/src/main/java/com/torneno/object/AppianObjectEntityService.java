package com.torneno.object;

/**
 * Marks a service that stores one kind of object as database entities.
 */
public interface AppianObjectEntityService {
}
