/*
 * The first test runs one definition through create, lookups by id, name and uuid, a filtered
 * query, a rename and a delete. Along the way it checks the audit lines captured from
 * AdminConsoleAuditLogger, cache eviction and pool closing on the rename, and update notices read
 * from a JMS topic on an in-VM ActiveMQ broker. The second test runs as a plain user and expects
 * reads to pass while every change throws SecurityException.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.asUser;
import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Column;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.Projection;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class DataSourceServiceInRdbmsTest {

  @Test
  public void definitionLifecycleIsAuditedEvictedAndAnnounced() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    DataSourceServiceInRdbms service = ctx.getBean(DataSourceServiceInRdbms.class);
    List<String> audit = DataSourceTestContext.capture(AdminConsoleAuditLogger.class);
    // A non-persistent in-VM broker with JMX off needs no external server.
    Connection jms = new ActiveMQConnectionFactory("vm://local?broker.persistent=false&broker.useJmx=false").createConnection();
    jms.start();
    Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // The consumer subscribes before any change, since a non-durable topic subscriber receives
    // only messages sent after it subscribed.
    MessageConsumer notices = session.createConsumer(session.createTopic(DataSourceUpdateMessageSender.DATASOURCE_UPDATE));
    String name = "test-crud-" + System.nanoTime();
    String renamed = name + "-b";

    DataSourceInfo info = definition(name, null, null);
    Long id = service.create(info);
    assertEquals(name, service.get(id).getName());
    assertEquals(id, service.getByName(name).get().getId());
    assertEquals(id, service.getByUuid(info.getUuid()).getId());
    assertTrue(service.getAllNames().contains(name));
    assertNotNull("audit info names the ensured user", service.get(id).getAuditInfo().getUpdatedBy().getId());
    // Filters on an exact name match and projects id then uuid, so each result row holds the uuid
    // at index 1.
    PropertiesSubset found = service.query(new GenericQuery(
        GenericQuery.GenericBuilder.FilterOpLiteral.filter("name", FilterOperator.EQUALS, new TypedValue(AppianTypeLong.STRING, name)),
        new Projection<>(Arrays.asList(new Column("id"), new Column("uuid"))), new PagingInfo(0, -1, null)));
    assertEquals(1, found.getTotalCount());
    assertEquals(info.getUuid(), found.getResults().get(0)[1]);
    // Creation is audited as the name changing from the placeholder <created> to the new name.
    assertTrue(audit.contains("INFO Administrator changed conf.data.datasources." + name + ".name from [<created>] to [" + name + "]"));

    // Fetching through the cached provider puts the name into the cache and yields the pool whose
    // closing is checked after the rename.
    DataSource pool = ctx.getBean(CachedDataSourceProvider.class).get(name).get();
    DataSourceCache cache = ctx.getBean(DataSourceCache.class);
    assertTrue(cache.containsKey(name));
    // The update goes through a copy that carries the new name.
    DataSourceInfo changed = new DataSourceInfo(service.get(id));
    changed.setName(renamed);
    service.update(changed);
    assertFalse("update evicts the old name", cache.containsKey(name));
    assertTrue("and closes its pool", ((BasicDataSource) pool).isClosed());
    // The uuid survives the rename, so it identifies the definition across name changes.
    assertEquals(info.getUuid(), service.getByName(renamed).get().getUuid());
    assertTrue(audit.contains("INFO Administrator changed conf.data.datasources." + name + ".name from [" + name + "] to [" + renamed + "]"));

    service.delete(id);
    assertNull(service.get(id));
    assertFalse(service.getByName(renamed).isPresent());
    // Deletion is audited as the current name changing to the placeholder <removed>.
    assertTrue(audit.contains("INFO Administrator changed conf.data.datasources." + renamed + ".name from [" + renamed + "] to [<removed>]"));

    List<Object> announced = new ArrayList<>();
    // Each receive waits up to five seconds. The expected order is the original name twice, then
    // the new name twice, across create, rename and delete.
    for (int i = 0; i < 4; i++) {
      announced.add(((MapMessage) notices.receive(5000)).getObject(DataSourceUpdateMessageSender.DATASOURCE_UPDATE));
    }
    assertEquals(Arrays.asList(name, name, renamed, renamed), announced);
    jms.close();
  }

  @Test
  public void nonAdministratorMayReadButNotChangeDefinitions() throws Exception {
    DataSourceService service = DataSourceTestContext.get().getBean(DataSourceService.class);
    String name = "test-refused-" + System.nanoTime();
    // The definition is created as the current user before switching to test-user.
    Long id = service.create(definition(name, null, null));
    DataSourceInfo changed = new DataSourceInfo(service.get(id));
    changed.setName(name + "-b");
    // Inside asUser, a lookup by name still succeeds, but create, update, delete and deleteAll
    // must each be refused.
    asUser("test-user", () -> {
      assertEquals(id, service.getByName(name).get().getId());
      assertRefused(() -> service.create(definition(name + "-c", null, null)));
      assertRefused(() -> {
        service.update(changed);
        return null;
      });
      assertRefused(() -> {
        service.delete(id);
        return null;
      });
      assertRefused(() -> {
        service.deleteAll();
        return null;
      });
      return null;
    });
    // Back outside asUser, the name is unchanged and the refused create has left no definition
    // behind.
    assertEquals(name, service.get(id).getName());
    assertFalse(service.getByName(name + "-c").isPresent());
    service.delete(id);
  }

  /**
   * Only SecurityException counts as refused; a call that returns normally fails the test, and any
   * other exception propagates.
   */
  private static void assertRefused(java.util.concurrent.Callable<?> call) throws Exception {
    try {
      call.call();
      fail("a non-administrator was let through");
    } catch (SecurityException expected) {
      // refused
    }
  }
}
