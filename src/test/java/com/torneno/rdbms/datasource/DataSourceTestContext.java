package com.torneno.rdbms.datasource;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.config.PrimaryDataSourceConfig;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.type.refs.UserRef;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The program's data source beans over the initialized primary data source, made once per test run,
 * and the callers the tests act as.
 */
public final class DataSourceTestContext {
  /**
   * Built once per test run by get() under the class lock, and then reused by every test class.
   */
  private static AnnotationConfigApplicationContext context;

  private DataSourceTestContext() {
  }

  public static synchronized AnnotationConfigApplicationContext get() throws Exception {
    if (context == null) {
      // The primary data source is finished before the context is built, because the program's
      // data source beans are made over it.
      new PrimaryDataSourceConfig().finish();
      context = new AnnotationConfigApplicationContext(ApplicationContextHolder.class,
          DataSourceProviderSpringConfig.class, DataSourceLoggingSpringConfig.class);
    }
    // A started and stopped web application leaves its own, closed context in the holder.
    context.getBean(ApplicationContextHolder.class).setApplicationContext(context);
    return context;
  }

  /** A MySQL definition of the program's own database, with the given password (encrypted). */
  public static DataSourceInfo definition(String name, String url, String password) throws Exception {
    Properties settings = TestDb.settings();
    DataSourceInfo info = new DataSourceInfo();
    info.setName(name);
    info.setType(DatabaseType.MYSQL);
    info.setConnectionUrl(url == null ? settings.getProperty("hibernate.connection.url") : url);
    info.setUsername(settings.getProperty("hibernate.connection.username"));
    // Going through the context's EncryptionService means the first call to definition also builds
    // the context. A null url or password falls back to the test database's own.
    info.setPassword(get().getBean(EncryptionService.class)
        .encrypt(password == null ? settings.getProperty("hibernate.connection.password") : password));
    return info;
  }

  /** Runs the work in a web request signed in as the given user (no system administrator). */
  public static <T> T asUser(String username, Callable<T> work) throws Exception {
    // No groups, and false for system administrator. The proxy answers getAttribute for the
    // security attribute with sc and every other call with null, so any request method returning a
    // primitive would fail on unboxing.
    SecurityContext sc = new SecurityContext(new UserRef(null, null, username), Collections.<String>emptySet(), false);
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(DataSourceTestContext.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> "getAttribute".equals(method.getName())
            && SpringSecurityContextHelper.REQUEST_ATTRIBUTE.equals(args[0]) ? sc : null);
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    try {
      return work.call();
    } finally {
      // Reset even when the work throws, so the request never stays bound to this thread for later
      // tests.
      RequestContextHolder.resetRequestAttributes();
    }
  }

  /** Collects what the logger writes from now on (INFO and above). */
  public static List<String> capture(Class<?> loggerClass) {
    // Thread-safe list, because log events may come from other threads while the test reads it.
    List<String> messages = new CopyOnWriteArrayList<>();
    Logger logger = Logger.getLogger(loggerClass);
    // The level is only raised to INFO when INFO is off. A more verbose level set elsewhere is
    // kept.
    if (!logger.isInfoEnabled()) {
      logger.setLevel(Level.INFO);
    }
    // The appender stays attached for the rest of the run, and each call attaches one more.
    logger.addAppender(new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        // Recorded as level, then message, for example "INFO some message". No layout is applied.
        messages.add(event.getLevel() + " " + event.getMessage());
      }

      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }
    });
    return messages;
  }
}
