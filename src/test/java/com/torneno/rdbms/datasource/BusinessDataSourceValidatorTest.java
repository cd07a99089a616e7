/*
 * Creates three business data sources: one typed DB2 with a DB2 URL, one with a wrong password,
 * and one with default settings. It then starts and stops the web app and checks the validator's
 * log line for each, before deleting all three.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.WebAppStart;

import java.util.List;

import org.junit.Test;

public class BusinessDataSourceValidatorTest {

  @Test
  public void startUpLogsFailingDataSourcesAndValidatesTheRest() throws Exception {
    DataSourceService service = DataSourceTestContext.get().getBean(DataSourceService.class);
    String prefix = "test-startup-" + System.nanoTime();
    DataSourceInfo noDriver = definition(prefix + "-a", "jdbc:db2://localhost:50000/rdbms", null);
    noDriver.setType(DatabaseType.DB2);
    Long a = service.create(noDriver);
    Long b = service.create(definition(prefix + "-b", null, "not-the-password"));
    Long c = service.create(definition(prefix + "-c", null, null));
    // Capture begins after the definitions exist, so the asserts see the lines logged during the
    // startup below.
    List<String> log = DataSourceTestContext.capture(BusinessDataSourceValidator.class);

    WebAppStart.start(0, TestDb.settings()).stop();

    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("ERROR Data source: " + prefix + "-a failed validation.")));
    // The wrong-password line must both report failed validation and carry the server's 'Access
    // denied' text.
    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("ERROR Data source: " + prefix + "-b failed validation.")
        && l.contains("Access denied")));
    assertTrue(log.toString(), log.contains("INFO Data source: " + prefix + "-c validated successfully."));
    // The service bean is looked up again after the web app has run, before the definitions are
    // deleted.
    service = DataSourceTestContext.get().getBean(DataSourceService.class);
    service.delete(a);
    service.delete(b);
    service.delete(c);
  }
}
