/*
 * Starts the web application on a free port with the shipped primary settings. Startup and
 * shutdown are checked through messages captured from two loggers, and through the web app class
 * loader, which must be set while the server runs and cleared after stop. With a wrong password,
 * start must fail with the primary data source configuration error wrapping a connection
 * exception, and it must still clear the class loader.
 */
package com.torneno.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.config.FatalConfigurationException;
import com.torneno.rdbms.common.DataSourceConnectionException;
import com.torneno.rdbms.config.PrimaryDataSourceConfig;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.io.StringWriter;
import java.net.Socket;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebAppStartTest {
  private final StringWriter log = new StringWriter();
  /**
   * '%m%n' writes only each message and a newline, so the contains checks match message text
   * without timestamps or logger names.
   */
  private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

  @Before
  public void captureLog() {
    // Both loggers are forced to INFO so the startup and close messages are not filtered out
    // before reaching the appender.
    for (Class<?> c : new Class<?>[] { PrimaryDataSourceConfig.class, DataSourceManagerHbImpl.class }) {
      Logger.getLogger(c).setLevel(Level.INFO);
      Logger.getLogger(c).addAppender(appender);
    }
  }

  @After
  public void releaseLog() {
    Logger.getLogger(PrimaryDataSourceConfig.class).removeAppender(appender);
    Logger.getLogger(DataSourceManagerHbImpl.class).removeAppender(appender);
  }

  @Test
  public void startsOnMariaDbAndStopClosesThePrimaryDataSource() throws Exception {
    // Port 0 lets the server choose a free port; the real port is read from the first connector.
    Server server = WebAppStart.start(0, TestDb.settings());
    try {
      assertNotNull(ConfigurationLoader.getWebAppClassLoader());
      // Opening and closing a socket proves the connector is actually listening.
      new Socket("localhost", ((ServerConnector) server.getConnectors()[0]).getLocalPort()).close();
      String started = log.toString();
      assertTrue(started, started.contains("Schema check/migration completed successfully."));
      assertTrue(started, started.contains("Mappings and schema validated successfully."));
      assertTrue(started, started.contains("data source: jdbc/Primary DataSourceMetadata"));
    } finally {
      // Stopping in finally keeps the server from outliving a failed assertion; the close message
      // is checked only after the stop.
      server.stop();
    }
    assertTrue(log.toString(), log.toString().contains("[jdbc/Primary] Closed successfully."));
    assertNull(ConfigurationLoader.getWebAppClassLoader());
  }

  @Test
  public void wrongPasswordFailsWithThePrimaryDataSourceConfigurationError() throws Exception {
    Properties db = TestDb.settings();
    db.setProperty("hibernate.connection.password", "wrong");
    try {
      // stop runs only if start returns, and the test treats that as a failure.
      WebAppStart.start(0, db).stop();
      fail();
    } catch (FatalConfigurationException e) {
      // The expected text is the error code's message formatted for US locale with no arguments.
      assertEquals(ErrorCode.RDBMS_PRIMARY_DATA_SOURCE_CONFIGURATION_ERROR.getMessage(
          new LocaleFormatter(Locale.US), new Object[0]), e.getMessage());
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof DataSourceConnectionException);
    }
    // Even a failed start must leave no web app class loader behind.
    assertNull(ConfigurationLoader.getWebAppClassLoader());
  }
}
