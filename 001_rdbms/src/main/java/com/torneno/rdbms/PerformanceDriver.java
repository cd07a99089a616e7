/*
 * Implements a JDBC driver that DriverManager picks for URLs starting with PREFIX, where the rest
 * names a real driver class and a real URL separated by ":::". It loads and caches that real
 * driver, opens the real connection and returns it behind a dynamic proxy. Statements created from
 * the proxy are proxied as well, and their execute calls are timed. Each timing goes to
 * PerformanceLog.logSql. If the calling thread has called startThreadTiming, the timing is also
 * added to that thread's Timing until stopThreadTiming returns and clears it.
 */
package com.torneno.rdbms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class PerformanceDriver implements Driver {
  public static final String PREFIX = "jdbc:appian:";
  /**
   * Quoted because String.split takes a regular expression, so this keeps the separator literal.
   */
  public static final String SEPARATOR = Pattern.quote(":::");

  /**
   * Holds one Timing per thread. It is null unless startThreadTiming has been called on that
   * thread.
   */
  private static final ThreadLocal<Timing> TIME;

  /**
   * Counters updated only by StatementWrapper on the executing thread. Successes and failures are
   * counted apart, and sql keeps each distinct statement text once.
   */
  public static class Timing {
    public int invokeCount;
    public long invokeTime;
    public int errorCount;
    public long errorTime;

    public Set<String> sql = new HashSet<String>();

    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  /**
   * Replaces any Timing already running on this thread, so its counts are lost.
   */
  public static void startThreadTiming() {
    TIME.set(new Timing());
  }

  /**
   * Returns null if timing was never started. Clearing the slot stops later executes on this
   * thread from being counted.
   */
  public static Timing stopThreadTiming() {
    Timing t = TIME.get();
    TIME.set(null);
    return t;
  }

  static {
    // Registration runs when the class is loaded; a failure is only printed.
    try {
      DriverManager.registerDriver(new PerformanceDriver());
    } catch (SQLException e) {
      e.printStackTrace();
    }

    TIME = new ThreadLocal<Timing>();
  }

  /**
   * Maps driver class name to the one instance created for it; access is synchronized on the map
   * itself.
   */
  private Map<String, Driver> loadedDrivers = new HashMap<String, Driver>();
  private Logger logger = Logger.getLogger(getClass());
  private PerformanceLog perflog = new PerformanceLog();

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return (url.startsWith(PREFIX));
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a URL this driver doesn't handle lets DriverManager try the other
    // drivers.
    if (!acceptsURL(url)) {
      return null;
    }
    url = url.substring(PREFIX.length());
    // For example, "jdbc:appian:org.h2.Driver:::jdbc:h2:mem:a" yields ["org.h2.Driver",
    // "jdbc:h2:mem:a"]. A URL without ":::" has no second element, so indexing it throws
    // ArrayIndexOutOfBoundsException.
    String[] urlSplit = url.split(SEPARATOR);
    if (logger.isDebugEnabled()) {
      StringBuilder msg = new StringBuilder();
      msg.append("creating connection with driver [").append(urlSplit[0]).append("]");
      msg.append(" and url [").append(urlSplit[1]).append("]");
      logger.debug(msg.toString());
    }

    Driver realDriver = loadDriver(urlSplit[0]);
    Connection conn = realDriver.connect(urlSplit[1], info);
    ConnectionWrapper wrapper = new ConnectionWrapper(conn);
    // The proxy implements only Connection, so casting it to a vendor connection class fails.
    return createProxy(Connection.class, wrapper);
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return null;
  }

  @Override
  public boolean jdbcCompliant() {
    return true;
  }

  /**
   * Loads the class through this class's loader and creates it with its no-argument constructor.
   * Any failure becomes an SQLException and is not cached, so the next connect tries again.
   */
  private Driver loadDriver(String driverClass) throws SQLException {
    Driver driver = null;
    synchronized (loadedDrivers) {
      driver = loadedDrivers.get(driverClass);
      if (driver == null) {
        try {
          if (logger.isDebugEnabled()) {
            logger.debug("loading driver " + driverClass);
          }

          driver = (Driver)(getClass().getClassLoader().loadClass(driverClass).newInstance());
        } catch (Exception e) {
          throw new SQLException("couldn't load driver class " + driverClass, e);
        }
        loadedDrivers.put(driverClass, driver);
      }
    }

    return driver;
  }

  @SuppressWarnings("unchecked")
  private <T> T createProxy(Class<T> proxyIfc, InvocationHandler proxyHandler) {
    return (T)Proxy.newProxyInstance(getClass().getClassLoader(),
                                     new Class[] { proxyIfc },
                                     proxyHandler);
  }

  /**
   * Sends each proxied call either to intercept or straight to the target. Method.invoke wraps a
   * target's exception in InvocationTargetException, so the handler rethrows an SQLException cause
   * as itself. Other checked exceptions are wrapped in UndeclaredThrowableException.
   */
  private abstract class AbstractWrapper implements InvocationHandler {
    protected final Object target;

    public AbstractWrapper(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        if (shouldIntercept(method, args)) {
          return intercept(method, args);
        } else {
          return method.invoke(target, args);
        }
      } catch (RuntimeException e) {
        // Rethrow a wrapped SQLException directly instead of its wrapper
        if (e.getCause() instanceof SQLException) {
          throw (SQLException)e.getCause();
        }
        throw e;
      } catch (Exception e) {
        if (e.getCause() instanceof SQLException) {
          throw (SQLException)e.getCause();
        }
        throw new UndeclaredThrowableException(e);
      }
    }

    protected abstract boolean shouldIntercept(Method method, Object[] args);
    protected abstract Object intercept(Method method, Object[] args) throws Exception;
  }

  private class ConnectionWrapper extends AbstractWrapper {

    public ConnectionWrapper(Object target) {
      super(target);
    }

    @Override
    protected boolean shouldIntercept(Method method, Object[] args) {
      // Matches every overload of both methods. Calls such as prepareCall pass through, so their
      // statements are not timed.
      String name = method.getName();
      return name.equals("createStatement") || name.equals("prepareStatement");
    }

    @Override
    protected Object intercept(Method method, Object[] args) throws Exception {
      Object stmt = method.invoke(target, args);

      // createStatement gives a Statement proxy with no SQL. prepareStatement("select 1") gives a
      // PreparedStatement proxy that remembers "select 1".
      Class<?> ifc = Statement.class;
      String sql = null;
      if (method.getName().equals("prepareStatement")) {
        ifc = PreparedStatement.class;
        sql = args[0].toString();
      }
      return createProxy(ifc, new StatementWrapper(stmt, sql));
    }

  }

  private class StatementWrapper extends AbstractWrapper {
    private final String sql;

    public StatementWrapper(Object target, String sql) {
      super(target);
      this.sql = sql;
    }

    @Override
    protected boolean shouldIntercept(Method method, Object[] args) {
      // Matches execute, executeQuery, executeUpdate, executeBatch and similar calls; setters and
      // addBatch pass through untimed.
      return method.getName().startsWith("execute");
    }

    @Override
    protected Object intercept(Method method, Object[] args) throws Exception {
      // error is cleared only after invoke returns, so the finally block sees a thrown exception
      // as a failure.
      boolean error = true;
      Object result = null;
      long start = System.currentTimeMillis();
      try {
        result = method.invoke(target, args);
        error = false;
        return result;
      } finally {
        String thisSql = getSql(args);
        long total = System.currentTimeMillis() - start;
        // Only counted when the thread running the statement started timing.
        Timing timing = TIME.get();
        if (timing != null) {
          if (error) {
            timing.errorCount++;
            timing.errorTime += total;
          } else {
            timing.invokeCount++;
            timing.invokeTime += total;
          }

          if (thisSql != null) {
            timing.sql.add(thisSql);
          }
        }

        // Logged whether or not timing is active.
        perflog.logSql(thisSql, error, total);
      }
    }

    /**
     * The SQL given to prepareStatement takes precedence; otherwise a String first argument is
     * used, as in executeQuery("select 1"). A no-argument call such as executeBatch() gives null,
     * which is logged but not added to the set.
     */
    private String getSql(Object[] args) {
      if (sql != null) {
        return sql;
      }

      if (args != null && args.length > 0 && args[0] instanceof String) {
        return args[0].toString();
      }

      return null;
    }
  }
}
