/*
 * Pairs error codes with MessageFormat templates. toString gives the code, and getMessage fills
 * the template through a LocaleFormatter, as AppianRuntimeException does both in US English and in
 * a caller's locale.
 */
package com.torneno.suiteapi.common.exceptions;

/**
 * Error codes with their message templates. toString() gives the code.
 */
public enum ErrorCode {
  /**
   * {0} and {1} are filled from args in order, e.g. args "main" and "timeout" give "Could not
   * connect to the data source [main]: timeout".
   */
  RDBMS_DATA_SOURCE_CONNECTION_ERROR("RDBMS-0001", "Could not connect to the data source [{0}]: {1}"),
  RDBMS_PRIMARY_DATA_SOURCE_CONNECTION_ERROR("RDBMS-0002", "Could not connect to the primary data source [{0}]: {1}"),
  /**
   * Templates without placeholders ignore any args passed.
   */
  RDBMS_PRIMARY_DATA_SOURCE_CONFIGURATION_ERROR("RDBMS-0003", "The primary data source could not be validated and initialized"),
  RDBMS_PRIMARY_DATA_SOURCE_NOT_CONFIGURED("RDBMS-0004", "The primary data source is not configured"),
  FEATURE_TOGGLED_OFF("GEN-0001", "This feature is not enabled"),
  AUTHZ_INSUFFICIENT_PRIVILEGES("AUTHZ-0001", "The user does not have sufficient privileges to perform this action"),
  EDP_API_ALL_TABLE_UPDATES_FAILED("EDP-0001", "None of the table permissions could be updated. Check that the tables exist in the provided schema"),
  EDP_API_INVALID_CONTENT_TYPE("EDP-0002", "The content type of the request is not supported. Send application/json"),
  EDP_API_USERNAME_FAILS_REQS("EDP-0003", "The given database user does not exist. Check the user name and its casing"),
  EDP_API_INVALID_HTTP_METHOD("EDP-0004", "The HTTP method is not supported on this path"),
  EDP_API_INVALID_URI_PATH("EDP-0005", "The requested path does not exist"),
  EDP_API_INVALID_SCHEMA_NAME("EDP-0006", "The given schema does not exist. Check the schema name and its casing"),
  EDP_API_PARAMETER_NOT_PROVIDED("EDP-0007", "A required parameter was not provided"),
  EDP_API_TABLES_NOT_FOUND("EDP-0008", "Some tables were not found in the provided schema"),
  EDP_API_PASSWORD_FAILS_REQS("EDP-0009", "The password does not meet the requirements"),
  EDP_PASSWORD_API_SAVE_EXCEPTION("EDP-0010", "The password could not be updated. Try again later"),
  EDP_PERMISSIONS_API_SAVE_EXCEPTION("EDP-0011", "The table permissions could not be updated. Try again later"),
  EDP_API_MALFORMED_REQUEST("EDP-0012", "The request is malformed"),
  SCHEMA_WIDE_PERMISSIONS_NOT_ALLOWED("EDP-0013", "The user has schema-wide permissions, so table permissions cannot be changed"),
  EDP_API_TABLES_NOT_PROVIDED("EDP-0014", "No tables were provided in the request");

  /**
   * toString shows this code, and AppianRuntimeException appends it after the message, e.g.
   * "(RDBMS-0001)". Each constant listed has its own code.
   */
  private final String code;
  /**
   * MessageFormat treats a single quote as quoting, so a template that needs an apostrophe must
   * write it doubled.
   */
  private final String template;

  ErrorCode(String code, String template) {
    this.code = code;
    this.template = template;
  }

  /**
   * args may be null; the formatter then fills the template with no arguments.
   */
  public String getMessage(LocaleFormatter formatter, Object[] args) {
    return formatter.format(template, args);
  }

  @Override
  public String toString() {
    return code;
  }
}
