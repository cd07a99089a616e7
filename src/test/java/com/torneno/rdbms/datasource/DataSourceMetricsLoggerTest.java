/*
 * Creates two definitions and compares the metric list before and after. It then checks that the
 * CSV layout's header starts with the expected columns and that a formatted row ends with the
 * seven values in order.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class DataSourceMetricsLoggerTest {

  @Test
  public void countsDefinitionsByTypeAndWritesThemAsCsv() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    DataSourceService service = ctx.getBean(DataSourceService.class);
    DataSourceMetricsLogger metrics = ctx.getBean(DataSourceMetricsLogger.class);
    // Counts are compared as differences, because other definitions may already exist in the
    // shared context.
    List<Integer> before = metrics.getMetrics().getAsList();
    String prefix = "test-metrics-" + System.nanoTime();
    Long a = service.create(definition(prefix + "-a", null, null));
    Long b = service.create(definition(prefix + "-b", null, null));

    DataSourceStats stats = metrics.getMetrics();
    List<Integer> after = stats.getAsList();
    // Indexes 0, 1 and 3 each grow by the two new definitions and index 4 stays the same; indexes
    // 2, 5 and 6 are left unchecked.
    assertEquals(before.get(0) + 2, (int) after.get(0));
    assertEquals(before.get(1) + 2, (int) after.get(1));
    assertEquals(before.get(3) + 2, (int) after.get(3));
    assertEquals(before.get(4), after.get(4));

    DataSourceStats.Layout layout = new DataSourceStats.Layout();
    assertTrue(layout.getHeader().startsWith("Timestamp,Total Business Data Sources,"));
    // The stats list goes in as the event's message, and the layout turns it into one CSV row.
    String row = layout.format(new LoggingEvent(null, Logger.getLogger(getClass()), null, after, null));
    // For example, values 5,5,0,5,0,0,0 give a row ending ',5,5,0,5,0,0,0', after the leading
    // timestamp field.
    assertTrue(row, row.trim().endsWith("," + after.get(0) + "," + after.get(1) + "," + after.get(2) + ","
        + after.get(3) + "," + after.get(4) + "," + after.get(5) + "," + after.get(6)));
    service.delete(a);
    service.delete(b);
  }
}
