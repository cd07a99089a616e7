/*
 * Immutable response body; Jackson omits any of the four fields left null when serializing.
 */
package com.torneno.rdbms.edp.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record EdpApiUpdateResponse(
        String resource,
        String error,
        String message,
        String title) {
}
