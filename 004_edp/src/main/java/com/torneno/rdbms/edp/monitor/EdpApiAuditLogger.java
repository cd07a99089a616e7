/*
 * Writes an audit record for each API call to a dedicated log category and, on success, also
 * records a product usage metric. Each record takes the caller's name and UUID from the current
 * security context and the client address from the request bound to the current thread, so these
 * methods must run while a servlet request is being handled. Successes go through logSuccess,
 * which writes the audit line before recording the metric; failures only write the audit line.
 */
package com.torneno.rdbms.edp.monitor;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.utils.EdpApiType;
import com.torneno.security.auth.SpringSecurityContextHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Handling class for all implementations of the API's for logging audit events. Currently logs to a top level category
 * with no affiliation to other logging entries.
 *
 */
public final class EdpApiAuditLogger {

  /**
   * These keys equal the productMetricKey values in EdpApiType, and logSuccess reads the key from
   * the enum rather than from these constants.
   */
  public static final String EDP_PASSWORD_API_PRODUCT_METRIC_KEY = "cloudDbManagement.edpUpdateApi.success";
  public static final String EDP_ADD_TABLE_PERMISSIONS_PRODUCT_METRIC_KEY = "cloudDbManagement.edpPermissionsApi.add.success";
  public static final String EDP_REMOVE_TABLE_PERMISSIONS_PRODUCT_METRIC_KEY = "cloudDbManagement.edpPermissionsApi.remove.success";
  private static final String LOG_NAME = "com.appian.audit.edpUpdateAPI";

  private EdpApiAuditLogger() {

  }

  /**
   * The logger is named by LOG_NAME rather than by class, so log configuration can route these
   * records apart from ordinary application logs.
   */
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  public static final String ADD_TABLE_PERMISSIONS_EVENT_NAME = "Add Table Permissions";
  public static final String PASSWORD_UPDATE_EVENT_NAME = "Credential Update";
  public static final String REMOVE_TABLE_PERMISSIONS_EVENT_NAME = "Remove Table Permissions";

  public static void logSuccess(EdpApiType apiType, String databaseUsername) {
    logSuccessAudit(databaseUsername, apiType.getEventName());
    logSuccessProductMetric(apiType.getProductMetricKey());
  }

  /**
   * Success records always carry HTTP 200 and an empty error code.
   */
  public static void logSuccessAudit(String databaseUsername, String eventName) {
    EdpApiAuditEvent event = new EdpApiAuditEvent(
            eventName,
            SpringSecurityContextHelper.getCurrentSecurityContext().getName(),
            SpringSecurityContextHelper.getCurrentSecurityContext().getUserUuid(),
            getIpAddress(),
            databaseUsername,
            HttpStatus.OK.value(),
            "");

    // The message is the list's toString, and its seven values follow the column order after
    // Timestamp in EdpApiAuditMetrics.
    LOG.info(event.getValuesAsList());
  }

  /**
   * The status and error code come from the response message; for example, PASSWORD_FAILS_REQS
   * gives 400 and its ErrorCode's string form. No metric is recorded on failure.
   */
  public static void logFailureAudit(EdpApiType apiType, String databaseUsername, EdpApiResponseMessage message) {
    EdpApiAuditEvent event = new EdpApiAuditEvent(
            apiType.getEventName(),
            SpringSecurityContextHelper.getCurrentSecurityContext().getName(),
            SpringSecurityContextHelper.getCurrentSecurityContext().getUserUuid(),
            getIpAddress(),
            databaseUsername,
            message.getHttpCode(),
            message.getErrorCode().toString());

    LOG.info(event.getValuesAsList());
  }

  private static String getIpAddress() {
    // currentRequestAttributes throws IllegalStateException when no request is bound to the
    // thread, and the cast assumes servlet-based request attributes.
    HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    return request.getRemoteAddr();
  }

  public static void logSuccessProductMetric(String metricKey) {
    ProductMetricsAggregatedDataCollector.recordData(metricKey);
  }
}
