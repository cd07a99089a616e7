/*
 * Drives adjustTablePermissions on a DataSourceManager built from dynamic proxies, whose procedure
 * calls return fixed (Result, Message) rows. Each getResultSet call takes the next row. With
 * tables "a" and "b", "a" gets an Error row with a null message and "b" gets a Success row. The
 * call must then be a partial failure that names only "a".
 */
package com.torneno.rdbms.edp.v1.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.edp.exceptions.EdpApiException;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.utils.EdpApiType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;

import org.hibernate.jdbc.Work;
import org.junit.Test;

/**
 * The service's reading of procedure answers the stand-in procedures never give.
 */
public class EdpApiServiceImplTest {

  @Test
  public void errorWithoutMessageCountsTheTableAsFailed() throws Exception {
    EdpApiServiceImpl service = new EdpApiServiceImpl(answering(new String[] {"Error", null},
        new String[] {"Success", "ok"}));
    try {
      service.adjustTablePermissions(EdpApiType.ADD_TABLE_PERMISSIONS, "appianViewer", "rdbms",
          Arrays.asList("a", "b"));
      fail();
    } catch (EdpApiException e) {
      assertEquals(EdpApiResponseMessage.PARTIAL_TABLE_PERMISSION_FAILURE, e.getApiResponse());
      // Only "a" is named, which also shows that the rows are used in table order, one per table.
      assertArrayEquals(new String[] {"a"}, e.getMessageParams());
    }
  }

  /** A data source whose procedure calls answer the given (Result, Message) rows in turn. */
  private static DataSourceManager answering(String[]... rows) {
    Iterator<String[]> answers = Arrays.asList(rows).iterator();
    // Every Connection method returns a new CallableStatement proxy. Its execute answers true,
    // getResultSet takes the next row, and any other method answers null.
    Connection conn = proxy(Connection.class, (c, m, a) -> proxy(CallableStatement.class, (s, sm, sa) -> {
      switch (sm.getName()) {
        case "execute":
          return true;
        case "getResultSet":
          String[] row = answers.next();
          // next always answers true; getString("Result") gives row[0] and any other column name
          // row[1], so the null message reaches the service as null.
          return proxy(ResultSet.class, (r, rm, ra) -> "next".equals(rm.getName()) ? Boolean.TRUE
              : "getString".equals(rm.getName()) ? row["Result".equals(ra[0]) ? 0 : 1] : null);
        default:
          return null;
      }
    }));
    return proxy(DataSourceManager.class, (d, m, a) -> {
      // Default interface methods run their own bodies on the proxy. Every abstract call is
      // treated as carrying a Hibernate Work as its first argument, which runs on the proxied
      // connection.
      if (m.isDefault()) {
        return InvocationHandler.invokeDefault(d, m, a);
      }
      ((Work) a[0]).execute(conn);
      return null;
    });
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
