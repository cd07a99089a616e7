package com.torneno.suiteapi.common.exceptions;

/**
 * Marks exceptions after which the failed call may be repeated.
 */
public interface Retryable {
}
