/*
 * Covers three settings that are on as shipped. For each one, the bundled properties file is
 * written with that key set to false into a temporary conf folder. The web application is then
 * started in a separate JVM with that folder ahead of the test class path, so the edited copy is
 * found first. Once the port accepts connections, a password change is sent and the refusal
 * message tied to that setting is expected, with an audit row holding an empty database user.
 */
package com.torneno.rdbms.edp;

import static com.torneno.rdbms.edp.EdpApiTest.ADMINS;
import static com.torneno.rdbms.edp.EdpApiTest.CHANGE;
import static com.torneno.rdbms.edp.EdpApiTest.CREDENTIALS;
import static com.torneno.rdbms.edp.EdpApiTest.JSON;
import static com.torneno.rdbms.edp.EdpApiTest.call;
import static com.torneno.rdbms.edp.EdpApiTest.expect;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.WebAppStart;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The program started as users start it, with one shipped setting turned off in a settings folder put
 * first on its class path.
 */
public class EdpApiSettingsTest {

  @Test
  public void offSettingsAnswerForbidden() throws Exception {
    expectOff("features", "ae.databases-and-search.edp-password-change-api", EdpApiResponseMessage.FEATURE_NOT_ENABLED);
    expectOff("suite", "cloudSite", EdpApiResponseMessage.IS_NOT_CLOUD_SITE);
    expectOff("edp", "allowDatabaseAccessOverVPN", EdpApiResponseMessage.EDP_NOT_ENABLED);
  }

  private static void expectOff(String bundle, String key, EdpApiResponseMessage refusal) throws Exception {
    String shipped = IOUtils.toString(EdpApiSettingsTest.class.getResource("/conf/" + bundle + ".properties"),
        StandardCharsets.UTF_8);
    String off = shipped.replace(key + "=true", key + "=false");
    // Fails unless the text "key=true" occurs, because otherwise the replacement changes nothing
    // and the child would start with the setting still on.
    assertNotEquals(key + " is not on as shipped", shipped, off);
    Path settings = Files.createTempDirectory("edp-settings");
    Files.createDirectories(settings.resolve("conf"));
    Files.write(settings.resolve("conf/" + bundle + ".properties"), off.getBytes(StandardCharsets.UTF_8));

    int port;
    // Port 0 lets the operating system choose a free port; the socket is closed before the child
    // binds it, so the port is only likely, not certain, to still be free.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/java");
    // The child gets the same JVM options as this test, including its -D system properties.
    command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    command.addAll(List.of("-cp", settings + File.pathSeparator + System.getProperty("java.class.path"),
        WebAppStart.class.getName(), String.valueOf(port)));
    File log = settings.resolve("program.log").toFile();
    Process program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    try {
      // Polls every 200 ms until a connection succeeds; if the child exits first, the assertion
      // fails and names the log that holds its combined output.
      while (!answers(port)) {
        assertTrue("the program stopped, see " + log, program.isAlive());
        Thread.sleep(200);
      }
      expect(call(EdpApiTest.baseUrl(port), ADMINS, "PATCH", CREDENTIALS + "appianViewer", JSON,
          "{\"password\":\"abc12345\"}"), refusal, CHANGE, "");
    } finally {
      // destroy and then waitFor make sure the child has ended before the next setting starts its
      // own program.
      program.destroy();
      program.waitFor();
    }
  }

  private static boolean answers(int port) {
    try (Socket s = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
