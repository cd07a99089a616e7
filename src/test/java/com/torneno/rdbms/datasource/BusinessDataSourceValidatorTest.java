package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertTrue;

import com.torneno.type.external.config.DataStoreConfigRepository;

import java.util.List;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class BusinessDataSourceValidatorTest {

  @Test
  public void startUpValidationLogsFailingDataSourcesAndGoesOn() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    DataSourceService service = ctx.getBean(DataSourceService.class);
    String prefix = "h7-startup-" + System.nanoTime();
    DataSourceInfo noDriver = definition(prefix + "-a", "jdbc:db2://localhost:50000/rdbms", null);
    noDriver.setType(DatabaseType.DB2);
    Long a = service.create(noDriver);
    Long b = service.create(definition(prefix + "-b", null, "not-the-password"));
    Long c = service.create(definition(prefix + "-c", null, null));
    List<String> log = DataSourceTestContext.capture(BusinessDataSourceValidator.class);

    new BusinessDataSourceValidator(ctx.getBean(CompositeDataSourceProvider.class),
        ctx.getBean(DataStoreConfigRepository.class)).validateDataSources();

    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("ERROR Data source: " + prefix + "-a failed validation.")));
    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("ERROR Data source: " + prefix + "-b failed validation.")
        && l.contains("Access denied")));
    assertTrue(log.toString(), log.contains("INFO Data source: " + prefix + "-c validated successfully."));
    service.delete(a);
    service.delete(b);
    service.delete(c);
  }
}
