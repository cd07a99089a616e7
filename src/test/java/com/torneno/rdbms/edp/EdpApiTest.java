/*
 * Starts the web application once in this JVM on a free port, creates two tables and drives the
 * credential and table-permission endpoints over HTTP. Every request goes through call, which
 * signs in a new actor through X-User headers and then collects that actor's rows from the audit
 * log file. expect compares status, error code, message and the audit row with an
 * EdpApiResponseMessage or with explicit values. Where grants or passwords matter, the tests log
 * in to the database as the EDP user to see the effect.
 */
package com.torneno.rdbms.edp;

import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.CONTENT_TYPE_NOT_SUPPORTED;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.INVALID_EDP_USER;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.INVALID_HTTP_METHOD;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.INVALID_URI_PATH;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.PARAMETER_NOT_PROVIDED;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.PASSWORD_FAILS_REQS;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.REQUEST_MALFORMED;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.TABLES_NOT_PROVIDED;
import static com.torneno.rdbms.edp.utils.EdpApiResponseMessage.UNAUTHORIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.WebAppStart;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.v1.api.EdpController;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EDP API by HTTP against the started program, as a signed-in database administrator unless said
 * otherwise; MariaDB shows what the procedures did and the audit log holds one row per answered call.
 */
public class EdpApiTest {
  static final String ADMINS = SystemRoleAeImpl.DATABASE_ADMINISTRATOR.getGroupUuid();
  static final String JSON = "application/json";
  static final String CREDENTIALS = "/v1/edp-credentials/";
  static final String CHANGE = "Credential Update";
  private static final String ADD = "Add Table Permissions";
  private static final String REMOVE = "Remove Table Permissions";
  /**
   * The nanosecond clock in base 36 gives each run its own suffix. Passwords therefore differ from
   * those of a previous run, and actor names cannot match audit rows that an earlier run left in
   * the file.
   */
  private static final String RUN = Long.toString(System.nanoTime(), 36);
  private static final String USER = "appianViewer";
  /**
   * Counter for actor names; call increments it before use, so the first actor is "edp-" + RUN +
   * "-1".
   */
  private static int calls;
  private static Server server;
  private static String base;
  private static String schema;

  /** One answered call: who made it, the HTTP answer and the caller's rows in the audit log. */
  record Answer(String actor, int status, Map<?, ?> json, List<String> audit) {}

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 asks for any free port; the port actually bound is read back from the first connector
    // to build the base URL.
    server = WebAppStart.start(0, TestDb.settings());
    base = baseUrl(((ServerConnector) server.getConnectors()[0]).getLocalPort());
    try (Connection c = TestDb.connect()) {
      // The connection's catalog is the schema name. It is sent in permission requests, used to
      // qualify table names and cut out of the JDBC URL for logins without a default schema.
      schema = c.getCatalog();
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS test_edp_a (id INT)");
      c.createStatement().execute("CREATE TABLE IF NOT EXISTS test_edp_b (id INT)");
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void newPasswordLogsInToMariaDb() throws Exception {
    String password = "pw" + RUN + "1";
    expect(setPassword(USER, password), 200, null, EdpController.PASSWORD_API_SUCCESS_MSG, CHANGE, USER);
    // A successful login with the new password shows the change reached the database. The schema
    // is removed from the URL so the login needs no grant on it.
    DriverManager.getConnection(TestDb.url().replace("/" + schema + "?", "/?"), USER, password).close();
    // The procedure's refusals
    expect(setPassword(USER, password), EdpApiResponseMessage.PASSWORD_SAME_AS_CURRENT, CHANGE, USER);
    // Appending "99" makes a user name the API does not accept; it is still echoed as the database
    // user in the audit row.
    expect(setPassword(USER + "99", password), INVALID_EDP_USER, CHANGE, USER + "99");
  }

  @Test
  public void grantsFollowAddAndRemove() throws Exception {
    String password = "pw" + RUN + "2";
    assertEquals(200, setPassword(USER, password).status());
    // The success message lists the tables joined by ", " in request order, then the schema and
    // the user.
    expect(permissions("add", USER, schema, "test_edp_a", "test_edp_b"), 200, null,
        String.format(EdpController.ADD_PERMISSIONS_API_SUCCESS_MSG, "test_edp_a, test_edp_b", schema, USER), ADD, USER);
    assertReadsA(password, true);
    expect(permissions("remove", USER, schema, "test_edp_a"), 200, null,
        String.format(EdpController.REMOVE_PERMISSIONS_API_SUCCESS_MSG, "test_edp_a", schema, USER), REMOVE, USER);
    assertReadsA(password, false);
    // One existing and one missing table make a partial failure that names only the missing table;
    // test_edp_a is granted again, as the next read shows.
    expect(permissions("add", USER, schema, "test_edp_a", "test_edp_none"),
        EdpApiResponseMessage.PARTIAL_TABLE_PERMISSION_FAILURE, ADD, USER, "test_edp_none");
    assertReadsA(password, true);
    // When no table in the request succeeds, the answer is ALL_TABLE_UPDATES_FAILED with no
    // message parameters.
    expect(permissions("remove", USER, schema, "test_edp_none"),
        EdpApiResponseMessage.ALL_TABLE_UPDATES_FAILED, REMOVE, USER);
    expect(permissions("add", USER, "test_edp_no_schema", "test_edp_a"),
        EdpApiResponseMessage.INVALID_SCHEMA_NAME, ADD, USER);
  }

  @Test
  public void refusesWhatTheRulesForbid() throws Exception {
    expect(setPassword("appianEditor", "abc12345"), INVALID_EDP_USER, CHANGE, "appianEditor");
    // A five-character password and an eight-letter password with no digit are both refused as
    // failing the requirements.
    expect(setPassword(USER, "abc12"), PASSWORD_FAILS_REQS, CHANGE, USER);
    expect(setPassword(USER, "abcdefgh"), PASSWORD_FAILS_REQS, CHANGE, USER);
    // An empty JSON object lacks the password, and the missing field's name is the message
    // parameter; the audit row still takes the user from the path.
    expect(call(base, ADMINS, "PATCH", CREDENTIALS + USER, JSON, "{}"), PARAMETER_NOT_PROVIDED, CHANGE, USER,
        "password");
    expect(call(base, ADMINS, "PATCH", "/v1/edp-permissions/add", JSON, "{\"username\":\"" + USER + "\"}"),
        PARAMETER_NOT_PROVIDED, ADD, USER, "schema");
    // With no table arguments the JSON array is empty, which is refused as TABLES_NOT_PROVIDED.
    expect(permissions("remove", USER, schema), TABLES_NOT_PROVIDED, REMOVE, USER);
  }

  @Test
  public void refusesRequestsOutsideTheApi() throws Exception {
    // These refusals are audited under their event with an empty database user, except the unknown
    // /v1/edp-other path, which gets no audit row at all.
    expect(call(base, ADMINS, "PATCH", CREDENTIALS + USER, "text/plain", "{}"), CONTENT_TYPE_NOT_SUPPORTED, CHANGE, "");
    expect(call(base, ADMINS, "GET", "/v1/edp-permissions/add", null, null), INVALID_HTTP_METHOD, ADD, "");
    expect(call(base, ADMINS, "PATCH", "/v1/edp-permissions/remove", JSON, "{\"tables\":"), REQUEST_MALFORMED,
        REMOVE, "");
    expect(call(base, ADMINS, "PATCH", "/v1/edp-other", JSON, "{}"), INVALID_URI_PATH, null, null);
    // An empty X-User-Groups header leaves the actor outside the administrator group, so the call
    // is UNAUTHORIZED.
    expect(call(base, "", "PATCH", CREDENTIALS + USER, JSON, "{\"password\":\"abc12345\"}"), UNAUTHORIZED, CHANGE,
        "");
  }

  static String baseUrl(int port) {
    // The context path comes from the suite configuration, so the URL matches wherever the program
    // mounts itself; EdpApiSettingsTest uses this for the program it starts separately.
    return "http://127.0.0.1:" + port + "/" + ConfigurationFactory.getConfiguration(SuiteConfiguration.class)
        .getContextPath();
  }

  private static Answer setPassword(String user, String password) throws Exception {
    return call(base, ADMINS, "PATCH", CREDENTIALS + user, JSON, "{\"password\":\"" + password + "\"}");
  }

  private static Answer permissions(String op, String user, String schema, String... tables) throws Exception {
    // Quotes each table name and joins them with commas, e.g. ("a", "b") gives "a","b"; with no
    // tables the array becomes [].
    String list = Arrays.stream(tables).map(t -> "\"" + t + "\"").collect(Collectors.joining(","));
    return call(base, ADMINS, "PATCH", "/v1/edp-permissions/" + op, JSON,
        "{\"username\":\"" + user + "\",\"schema\":\"" + schema + "\",\"tables\":[" + list + "]}");
  }

  /** Calls the program as a new signed-in actor in the given groups. */
  static Answer call(String base, String groups, String method, String path, String type, String body)
      throws Exception {
    // Pre-increment gives each call a new actor, so the audit filter below finds only this call's
    // rows.
    String actor = "edp-" + RUN + "-" + ++calls;
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("X-User", actor)
        .header("X-User-Uuid", "uuid-" + actor).header("X-User-Groups", groups)
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    if (type != null) {
      request.header("Content-Type", type);
    }
    var response = HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
    // The first appender of the audit logger is cast to FileAppender to get its file. The whole
    // file is read after each response, rows containing ",actor," are kept, and the first
    // comma-separated field is cut off. A row "x,Credential Update,edp-r-3,..." therefore becomes
    // "Credential Update,edp-r-3,...".
    FileAppender log = (FileAppender) Logger.getLogger("com.appian.audit.edpUpdateAPI").getAllAppenders()
        .nextElement();
    List<String> audit = Files.readAllLines(Paths.get(log.getFile())).stream()
        .filter(row -> row.contains("," + actor + ",")).map(row -> row.substring(row.indexOf(',') + 1))
        .collect(Collectors.toList());
    // Every response body is parsed as a JSON object, including error answers; a body that is not
    // JSON makes this throw.
    return new Answer(actor, response.statusCode(), new ObjectMapper().readValue(response.body(), Map.class), audit);
  }

  /**
   * Expands the refusal into its HTTP code, the text of its error code and its message formatted
   * with the given parameters, then checks them as below.
   */
  static void expect(Answer answer, EdpApiResponseMessage refusal, String event, String dbUser, String... params) {
    expect(answer, refusal.getHttpCode(), refusal.getErrorCode().toString(), refusal.getMessage(params), event,
        dbUser);
  }

  /** The answer, and its audit row (none without an event). */
  static void expect(Answer answer, int status, String error, String message, String event, String dbUser) {
    // The whole JSON body is the assertion message, so a wrong status shows what the server
    // answered.
    assertEquals(answer.json().toString(), status, answer.status());
    assertEquals(error, answer.json().get("error"));
    assertEquals(message, answer.json().get("message"));
    assertEquals(event == null ? List.of() : List.of(String.join(",", event, answer.actor(), "uuid-" + answer.actor(),
        "127.0.0.1", dbUser, String.valueOf(status), error == null ? "" : error)), answer.audit());
  }

  /** Whether the EDP user can read test_edp_a (test_edp_b stays readable throughout). */
  private static void assertReadsA(String password, boolean readable) throws SQLException {
    // test_edp_b is read first and must always succeed, so a failure there points to the login or
    // that grant rather than to the test_edp_a outcome.
    try (Connection c = DriverManager.getConnection(TestDb.url(), USER, password)) {
      c.createStatement().executeQuery("SELECT COUNT(*) FROM " + schema + ".test_edp_b").close();
      try {
        c.createStatement().executeQuery("SELECT COUNT(*) FROM " + schema + ".test_edp_a").close();
        // Reached only when test_edp_a could be read; a SQLException is swallowed when the table
        // is expected to be unreadable and rethrown otherwise.
        assertTrue("test_edp_a is readable", readable);
      } catch (SQLException e) {
        if (readable) {
          throw e;
        }
      }
    }
  }
}
