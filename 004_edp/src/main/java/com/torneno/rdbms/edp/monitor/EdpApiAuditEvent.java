package com.torneno.rdbms.edp.monitor;

import java.util.Arrays;
import java.util.List;

/**
 * Used as a wrapper for the audit event records for API calls to the update API endpoint
 *
 */
public record EdpApiAuditEvent(String event,
                               String actor,
                               String actorUuid,
                               String actorIp,
                               String databaseUsername,
                               int httpResponse,
                               String apnxErrorCode) {

  /**
   * The order here must match EdpUpdateAPIAuditColumn after its leading TIMESTAMP column, since
   * the CSV layout names the columns by position.
   */
  public List<String> getValuesAsList() {
    return Arrays.asList(event,
            actor,
            actorUuid,
            actorIp,
            databaseUsername,
            String.valueOf(httpResponse),
            apnxErrorCode);
  }
}
