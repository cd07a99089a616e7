/*
 * Exposes three PATCH endpoints: change the password of a named database user, and grant or revoke
 * that user's access to tables in a schema. Every request first passes the same guards in a fixed
 * order: feature toggle, cloud site, EDP enabled, and database-administrator group membership.
 * Then the username is checked and the body fields are extracted and validated. Only after that is
 * EdpApiService called. On success a success audit entry is logged and a 200 response with a
 * message is returned; any failed check throws EdpApiException, which EdpApiExceptionHandler turns
 * into the error response and failure audit.
 */
package com.torneno.rdbms.edp.v1.api;

import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.edp.exceptions.EdpApiException;
import com.torneno.rdbms.edp.monitor.EdpApiAuditLogger;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.utils.EdpApiType;
import com.torneno.rdbms.edp.v1.config.EdpConfiguration;
import com.torneno.rdbms.edp.v1.model.EdpApiUpdateResponse;
import com.torneno.rdbms.edp.v1.services.EdpApiService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suite.SuiteConfiguration;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class EdpController {

  private static final Logger LOG = LoggerFactory.getLogger(EdpController.class);
  /**
   * Keys read from the JSON request body, which arrives as an untyped map.
   */
  private static final String PASSWORD_KEY = "password";
  private static final String SCHEMA_KEY = "schema";
  private static final String TABLE_KEY = "tables";
  private static final String USERNAME_KEY = "username";
  public static final String PASSWORD_API_SUCCESS_MSG = "User password successfully updated.";
  /**
   * The three placeholders take, in order, the comma-joined tables, the schema and the username.
   */
  public static final String ADD_PERMISSIONS_API_SUCCESS_MSG =
      "Access to tables [%s] on schema [%s] granted to user [%s]";
  public static final String REMOVE_PERMISSIONS_API_SUCCESS_MSG =
      "Access to tables [%s] on schema [%s] removed from user [%s]";
  /**
   * matches() requires the whole string to fit: a fixed prefix, an optional inner word, the fixed
   * suffix "Viewer", then zero or more digits, so a name like "...Viewer12" passes but one with
   * text after the digits fails.
   */
  private static final Pattern USERNAME_PATTERN = Pattern.compile("^appian(Replication)?Viewer\\d*$");
  /**
   * Both bounds are inclusive: lengths 7 through 80 are accepted, and 6 or 81 are rejected.
   */
  private static final int MIN_PASSWORD_LENGTH = 7;
  private static final int MAX_PASSWORD_LENGTH = 80;

  private final EdpApiService edpApiService;
  private final FeatureToggleClient featureToggleClient;
  private final SuiteConfiguration suiteConfiguration;
  private final EdpConfiguration edpConfiguration;

  public EdpController(final EdpApiService edpApiService,
                       final FeatureToggleClient featureToggleClient,
                       final SuiteConfiguration suiteConfiguration,
                       final EdpConfiguration edpConfiguration) {
    this.edpApiService = edpApiService;
    this.featureToggleClient = featureToggleClient;
    this.suiteConfiguration = suiteConfiguration;
    this.edpConfiguration = edpConfiguration;
  }

  @PatchMapping(path = "/v1/edp-credentials/{username}",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<EdpApiUpdateResponse> updateEdpPassword(@PathVariable("username") final String username,
                                                               @RequestBody final Map<String, Object> request)
      throws EdpApiException {
    // The guards run before the body is read, so a disabled feature or a non-admin caller gets the
    // same error whatever the body holds.
    checkEdpApiPreconditions();
    checkUsername(username);
    // The username is passed only so error messages can name it; a missing or non-string password
    // fails with PARAMETER_NOT_PROVIDED.
    final String password = verifyPassword(username, 
                                          extractRequestString(request, PASSWORD_KEY, username));
    edpApiService.updatePassword(username, password);
    // The success audit is written only after the service call returns; if it throws, the
    // exception handler logs a failure audit instead.
    EdpApiAuditLogger.logSuccess(EdpApiType.CHANGE_PASSWORD, username);
    return ResponseEntity.ok(new EdpApiUpdateResponse(getRequestURI(), 
                                                      null, 
                                                      PASSWORD_API_SUCCESS_MSG, 
                                                      null));
  }


  @PatchMapping(path = "/v1/edp-permissions/add",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<EdpApiUpdateResponse> addTablePermissions(@RequestBody final Map<String, Object> request)
      throws EdpApiException {
    return adjustTablePermissions(request, EdpApiType.ADD_TABLE_PERMISSIONS);
  }

  @PatchMapping(path = "/v1/edp-permissions/remove",
                consumes = MediaType.APPLICATION_JSON_VALUE,
                produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<EdpApiUpdateResponse> removeTablePermissions(@RequestBody final Map<String, Object> request)
      throws EdpApiException {
    return adjustTablePermissions(request, EdpApiType.REMOVE_TABLE_PERMISSIONS);
  }

  /**
   * Shared by the add and remove endpoints; apiType selects both the service action and the
   * success message template.
   */
  public ResponseEntity<EdpApiUpdateResponse> adjustTablePermissions(final Map<String, Object> request,
                                                                      final EdpApiType apiType)
      throws EdpApiException {
    checkEdpApiPreconditions();
    // The username is not known yet, so an empty string stands in for it in the error if the field
    // is missing.
    final String username = extractRequestString(request, USERNAME_KEY, "");
    checkUsername(username);
    // The schema only has to be present and a string; its value is not checked here.
    final String schema = extractRequestString(request, SCHEMA_KEY, username);
    final List<String> tables = extractTables(request, username);
    edpApiService.adjustTablePermissions(apiType, username, schema, tables);
    EdpApiAuditLogger.logSuccess(apiType, username);
    // For tables ["a", "b"] the first placeholder becomes "a, b".
    return ResponseEntity.ok(new EdpApiUpdateResponse(
        getRequestURI(),
        null, 
        String.format(apiType.getSuccessMessage(), 
                      String.join(", ", 
                                  tables),
                      schema, 
                      username),
        null));
  }

  /**
   * The first failing check decides the error; e.g. with the toggle off on a non-cloud site the
   * result is FEATURE_NOT_ENABLED. Each exception carries an empty username.
   */
  private void checkEdpApiPreconditions() throws EdpApiException {
    if (!featureToggleClient.isFeatureEnabled("ae.databases-and-search.edp-password-change-api")) {
      LOG.debug("EDP API request for user is not processed as feature toggle is not enabled");
      throw new EdpApiException(EdpApiResponseMessage.FEATURE_NOT_ENABLED,
              "");
    } else if (!suiteConfiguration.isCloudSite()) {
      throw new EdpApiException(EdpApiResponseMessage.IS_NOT_CLOUD_SITE,
              "");
    } else if (!edpConfiguration.isEdpEnabled()) {
      LOG.debug("EDP API request is not processed as EDP is not enabled");
      throw new EdpApiException(EdpApiResponseMessage.EDP_NOT_ENABLED,
              "");
    } else if (!hasDatabaseAdministratorAccess()) {
      throw new EdpApiException(EdpApiResponseMessage.UNAUTHORIZED,
              "");
    }
  }

  private void checkUsername(final String username) throws EdpApiException {
    final Matcher matcher = USERNAME_PATTERN.matcher(username);
    if (!matcher.matches()) {
      throw new EdpApiException(EdpApiResponseMessage.INVALID_EDP_USER,
              username);
    }
  }

  private static String getRequestURI() {
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                                                                                       .getRequestURI();
  }

  /**
   * A missing key and a present but non-string value both give PARAMETER_NOT_PROVIDED with the key
   * as a message parameter. A JSON null fails the instanceof test, but an empty string is
   * accepted.
   */
  private String extractRequestString(final Map<String, Object> request, final String key, final String username) throws EdpApiException {
    if (!request.containsKey(key)) {
      throw new EdpApiException(EdpApiResponseMessage.PARAMETER_NOT_PROVIDED,
              username,
              key);
    }
    final Object extractedObject = request.get(key);
    if (extractedObject instanceof String) {
     return (String) extractedObject;
    } else {
      throw new EdpApiException(EdpApiResponseMessage.PARAMETER_NOT_PROVIDED,
              username,
              key);
    }
  }

  private List<String> extractTables(final Map<String, Object> request, final String username)
      throws EdpApiException {
    // An absent field, a non-list value, an empty list or any non-string element all give the same
    // TABLES_NOT_PROVIDED error. Duplicate names are kept.
    if (!request.containsKey(TABLE_KEY)) {
      throw new EdpApiException(EdpApiResponseMessage.TABLES_NOT_PROVIDED, username);
    } else if (!(request.get(TABLE_KEY) instanceof List<?>)) {
      throw new EdpApiException(EdpApiResponseMessage.TABLES_NOT_PROVIDED, username);
    }
    List<?> uncheckedList = (List<?>) request.get(TABLE_KEY);
    if (uncheckedList.isEmpty()) {
      throw new EdpApiException(EdpApiResponseMessage.TABLES_NOT_PROVIDED, username);
    }
    for (Object table : uncheckedList) {
      if (!(table instanceof String)) {
        throw new EdpApiException(EdpApiResponseMessage.TABLES_NOT_PROVIDED, username);
      }
    }
    // The unchecked cast holds because the loop above checked every element.
    return (List<String>) uncheckedList;
  }

  private String verifyPassword(final String username, final String password) throws EdpApiException {
    // Length is counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
    // counts as two.
    if (password.length() < MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH) {
      throw new EdpApiException(EdpApiResponseMessage.PASSWORD_FAILS_REQS, username);
    }
    // password must contain at least 1 number and 1 letter
    boolean hasNumber = false;
    boolean hasLetter = false;
    // The check accepts any Unicode digit or letter, not only ASCII; e.g. "abcdef1" passes, while
    // "abcdefg" fails for lack of a digit.
    for (char c : password.toCharArray()) {
      if (Character.isDigit(c)) {
        hasNumber = true;
      }
      if (Character.isLetter(c)) {
        hasLetter = true;
      }
    }
    if (!(hasNumber && hasLetter)) {
      throw new EdpApiException(EdpApiResponseMessage.PASSWORD_FAILS_REQS, username);
    }
    return password;
  }

  @VisibleForTesting
  boolean hasDatabaseAdministratorAccess() {
    return SpringSecurityContextHelper.getCurrentSecurityContext()
                                      .getMemberGroupUuids()
                                      .contains(SystemRoleAeImpl.DATABASE_ADMINISTRATOR.getGroupUuid());
  }
}
