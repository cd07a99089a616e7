/*
 * Maps each API outcome to an HTTP status, an ErrorCode and a user-facing text. Constants built
 * without text take it once, at enum initialisation, from the ErrorCode rendered in US English
 * with no arguments. The others carry their own text, some of which are format templates filled by
 * getMessage. Several constants share an ErrorCode, with three using FEATURE_TOGGLED_OFF, so the
 * code alone does not identify the constant.
 */
package com.torneno.rdbms.edp.utils;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

import org.springframework.http.HttpStatus;

/**
 * Result messages for the response of the API.
 */
public enum EdpApiResponseMessage {
  ALL_TABLE_UPDATES_FAILED(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_ALL_TABLE_UPDATES_FAILED),
  CONTENT_TYPE_NOT_SUPPORTED(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), ErrorCode.EDP_API_INVALID_CONTENT_TYPE),
  EDP_NOT_ENABLED(HttpStatus.FORBIDDEN.value(), ErrorCode.FEATURE_TOGGLED_OFF, "EDP is not enabled on the site"),
  /**
   * The text is Spring's reason phrase for 403, which is Forbidden.
   */
  FEATURE_NOT_ENABLED(HttpStatus.FORBIDDEN.value(), ErrorCode.FEATURE_TOGGLED_OFF, HttpStatus.FORBIDDEN.getReasonPhrase()),
  INVALID_EDP_USER(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_USERNAME_FAILS_REQS),
  INVALID_HTTP_METHOD(HttpStatus.METHOD_NOT_ALLOWED.value(), ErrorCode.EDP_API_INVALID_HTTP_METHOD),
  INVALID_URI_PATH(HttpStatus.NOT_FOUND.value(), ErrorCode.EDP_API_INVALID_URI_PATH),
  INVALID_SCHEMA_NAME(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_INVALID_SCHEMA_NAME),
  IS_NOT_CLOUD_SITE(HttpStatus.FORBIDDEN.value(), ErrorCode.FEATURE_TOGGLED_OFF, "API may only be accessed on a cloud site"),
  /**
   * Takes one argument; getMessage("password") yields The [password] parameter was not properly
   * provided, followed by the rest of the sentence.
   */
  PARAMETER_NOT_PROVIDED(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_PARAMETER_NOT_PROVIDED,
          "The [%s] parameter was not properly provided. Please provide this value in the API request"),
  /**
   * The template has a single %s, so the missing table names must be passed as one pre-joined
   * argument.
   */
  PARTIAL_TABLE_PERMISSION_FAILURE(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_TABLES_NOT_FOUND,
          "The following tables were not found in the provided schema: [%s]. The rest of the table permissions were updated successfully."),
  PASSWORD_FAILS_REQS(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_PASSWORD_FAILS_REQS,
          "Password must have 7 to 80 characters and contain both letters and numbers"),
  PASSWORD_SAME_AS_CURRENT(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_PASSWORD_FAILS_REQS,
          "Your new password cannot be the same as your previous password"),
  PASSWORD_UPDATE_FAILED(HttpStatus.INTERNAL_SERVER_ERROR.value(), ErrorCode.EDP_PASSWORD_API_SAVE_EXCEPTION),
  PERMISSIONS_UPDATE_FAILED(HttpStatus.INTERNAL_SERVER_ERROR.value(), ErrorCode.EDP_PERMISSIONS_API_SAVE_EXCEPTION),
  REQUEST_MALFORMED(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_MALFORMED_REQUEST),
  SCHEMA_WIDE_PERMISSIONS_IN_USE(HttpStatus.BAD_REQUEST.value(), ErrorCode.SCHEMA_WIDE_PERMISSIONS_NOT_ALLOWED),
  TABLES_NOT_PROVIDED(HttpStatus.BAD_REQUEST.value(), ErrorCode.EDP_API_TABLES_NOT_PROVIDED),
  UNAUTHORIZED(HttpStatus.UNAUTHORIZED.value(), ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES, "Unauthorized. Check if the service account has the required permissions and try again");

  private final int httpCode;
  private final ErrorCode errorCode;
  private final String message;

  EdpApiResponseMessage(int httpCode, ErrorCode errorCode) {
    this.httpCode = httpCode;
    this.errorCode = errorCode;
    this.message = getMessageFromErrorCode(errorCode);
  }

  EdpApiResponseMessage(int httpCode, ErrorCode errorCode, String message) {
    this.httpCode = httpCode;
    this.errorCode = errorCode;
    this.message = message;
  }

  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * With null or no parameters the text comes back unformatted, so a template keeps its literal
   * %s. Otherwise the text is used as a String.format pattern: extra parameters are ignored, and
   * fewer parameters than %s markers throw MissingFormatArgumentException.
   */
  public String getMessage(String... messageParams) {
    if (messageParams == null || messageParams.length == 0) {
      return this.message;
    }
    return String.format(this.message, (Object[]) messageParams);
  }

  public ErrorCode getErrorCode() {
    return this.errorCode;
  }

  /**
   * Runs from the constructor, so any exception here surfaces when the enum class is first
   * initialised, wrapped in ExceptionInInitializerError.
   */
  private static String getMessageFromErrorCode(ErrorCode errorCode) {
        return errorCode.getMessage(
                new LocaleFormatter(Locale.US),
                new Object[] {});
  }

}
