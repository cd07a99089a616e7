/*
 * Checks that statements run over a connection opened through PerformanceDriver's URL prefix are
 * timed per thread, logged as performance events with failures flagged, written as CSV rows and
 * added to the aggregated SQL totals. Before each test, an appender is attached to the performance
 * logger, which is forced to INFO. After each test, the appender is removed and the level
 * restored, so captured events belong to one test only. A second test checks that URLs without the
 * prefix are refused.
 */
package com.torneno.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.logging.CsvLayout;
import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PerformanceDriverTest {
  /**
   * Keeps every event the appender receives, in arrival order; the asserts rely on that order,
   * with index 1 the failing query and index 2 the prepared statement.
   */
  private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
  /**
   * The appender only records events and never formats them, so it needs no layout.
   */
  private final AppenderSkeleton appender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      events.add(event);
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }

    @Override
    public void close() {
    }
  };
  /**
   * Holds the level found before the test, so stopListening can put it back for later tests.
   */
  private Level level;

  @Before
  public void listen() {
    level = PerformanceLog.LOG4J_LOGGER.getLevel();
    // Forcing INFO lets events at INFO and above reach the appender, whatever level the
    // configuration sets.
    PerformanceLog.LOG4J_LOGGER.setLevel(Level.INFO);
    PerformanceLog.LOG4J_LOGGER.addAppender(appender);
  }

  @After
  public void stopListening() {
    PerformanceLog.LOG4J_LOGGER.removeAppender(appender);
    PerformanceLog.LOG4J_LOGGER.setLevel(level);
  }

  @Test
  public void timesEachStatementAndMarksFailures() throws Exception {
    Properties db = TestDb.settings();
    // Loading the class runs its static initialisation before DriverManager is asked to resolve
    // the prefixed URL.
    Class.forName(PerformanceDriver.class.getName());
    // Built as prefix, then the wrapped driver class, a ':::' separator, then the real URL; the
    // prefix is what makes PerformanceDriver accept it.
    String url = PerformanceDriver.PREFIX + db.getProperty("hibernate.connection.driver_class") + ":::"
        + db.getProperty("hibernate.connection.url");
    AggregatedDataCollector collector =
        AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.DATA_STORE);
    // The collector is shared and may already hold counts from other tests, so totals are read
    // here and later compared as differences.
    AggregatedDataCollector.Totals before =
        collector.getTotals("N/A", "N/A", PerformanceLog.OP_NAME_SQL, PerformanceLog.OpType.SQL);

    // Timing is per thread, so start and stop must be called on the same thread that runs the
    // statements.
    PerformanceDriver.startThreadTiming();
    try (Connection conn = DriverManager.getConnection(url, db.getProperty("hibernate.connection.username"),
        db.getProperty("hibernate.connection.password"))) {
      try (Statement st = conn.createStatement()) {
        st.executeQuery("SELECT 1");
        try {
          // The missing table makes this query fail; the SQLException still reaches the caller,
          // and the driver logs the statement's event as failed.
          st.executeQuery("SELECT * FROM test_no_such_table");
          fail();
        } catch (SQLException expected) {
        }
      }
      try (PreparedStatement ps = conn.prepareStatement("SELECT ?")) {
        ps.setInt(1, 2);
        ps.executeQuery();
      }
    }
    PerformanceDriver.Timing timing = PerformanceDriver.stopThreadTiming();

    // Three statements ran. The thread timing is expected to report 2 invocations and 1 error,
    // while the log holds one event per statement.
    assertEquals(2, timing.invokeCount);
    assertEquals(1, timing.errorCount);
    assertEquals(3, events.size());
    PerformanceLog.Event failed = (PerformanceLog.Event) events.get(1).getMessage();
    assertTrue(failed.failed);
    assertEquals("SELECT ?", ((PerformanceLog.Event) events.get(2).getMessage()).opDetail);
    String row = new CsvLayout().format(events.get(1));
    // The failing row carries the SQL op type, the op name, and the SQL text prefixed with
    // [FAILED], followed by 0.
    assertTrue(row, row.contains(",SQL,Raw SQL Operation,[FAILED] SELECT * FROM test_no_such_table,0,"));

    AggregatedDataCollector.Totals after =
        collector.getTotals("N/A", "N/A", PerformanceLog.OP_NAME_SQL, PerformanceLog.OpType.SQL);
    // All three statements count in the aggregate under the N/A keys, and one of them counts as a
    // failure.
    assertEquals(3, after.count - before.count);
    assertEquals(1, after.failureCount - before.failureCount);
  }

  @Test
  public void leavesOtherUrlsToOtherDrivers() throws Exception {
    // For a URL without the prefix, connect returns null, which JDBC drivers use to say a URL is
    // not theirs; DriverManager can then try other drivers.
    assertNull(new PerformanceDriver().connect("jdbc:h2:~/q", new Properties()));
  }
}
