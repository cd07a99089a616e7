/*
 * Checks how names resolve through ThreadLocalPendingDataSourceProvider and the JNDI Context bean.
 * The cases are a saved definition, pending definitions that apply only inside callWithOverrides,
 * a pool bound as a Jetty JNDI Resource with no saved definition, and an unknown name.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torneno.rdbms.TestDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.jetty.plus.jndi.Resource;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class DataSourceLookupTest {

  @Test
  public void namesResolveToSavedPendingAndJndiDataSources() throws Exception {
    ApplicationContext ctx = DataSourceTestContext.get();
    DataSourceService service = ctx.getBean(DataSourceService.class);
    ThreadLocalPendingDataSourceProvider provider = ctx.getBean(ThreadLocalPendingDataSourceProvider.class);
    Context context = ctx.getBean(Context.class);
    String name = "test-lookup-" + System.nanoTime();
    DataSourceInfo saved = definition(name, null, null);
    service.create(saved);

    assertEquals(1, selectOne(provider.get(name).get()));
    // assertSame shows that the context returns the very object the provider gives for the name.
    assertSame(provider.get(name).get(), context.lookup(name));

    // The extra parameter makes the pending URL differ from the saved one, so getUrl shows which
    // definition was used; the '&' relies on the shipped URL already having a query string.
    String pendingUrl = TestDb.url() + "&connectTimeout=5000";
    DataSourceInfo pending = definition(name, pendingUrl, null);
    // Inside the callable, the pending definition with the same name replaces the saved one.
    provider.callWithOverrides(Collections.singletonList(pending), () -> {
      DataSource dataSource = provider.get(name).get();
      assertEquals(pendingUrl, ((BasicDataSource) dataSource).getUrl());
      return selectOne(dataSource);
    });
    // A copy of the saved definition with only the name changed, so it acts as a pending rename of
    // it.
    DataSourceInfo renamed = new DataSourceInfo(saved);
    renamed.setName(name + "-renamed");
    provider.callWithOverrides(Collections.singletonList(renamed), () -> {
      assertFalse("a pending rename hides the saved name", provider.get(name).isPresent());
      return selectOne(provider.get(name + "-renamed").get());
    });

    BasicDataSource jndi = new BasicDataSource();
    jndi.setUrl(TestDb.url());
    jndi.setUsername(TestDb.settings().getProperty("hibernate.connection.username"));
    jndi.setPassword(TestDb.settings().getProperty("hibernate.connection.password"));
    // Constructing the Jetty Resource binds this pool under that name, and the provider resolves
    // it without any saved definition.
    new Resource("jdbc/TestLookup", jndi);
    assertSame(jndi, provider.get("jdbc/TestLookup").get());

    // An unknown name gives an empty Optional from the provider but NameNotFoundException from the
    // context.
    assertFalse(provider.get("test-unknown").isPresent());
    try {
      context.lookup("test-unknown");
      fail("an unknown name resolved");
    } catch (NameNotFoundException expected) {
      // refused
    }
    // Cleanup goes through the saved name, because the pending definitions were never saved.
    service.delete(service.getByName(name).get().getId());
  }

  /**
   * Opens and closes a connection to prove the data source reaches the database; SELECT 1 returns
   * 1.
   */
  private static int selectOne(DataSource dataSource) throws Exception {
    try (Connection c = dataSource.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
      rs.next();
      return rs.getInt(1);
    }
  }
}
