/*
 * Runs the program as a web application in an embedded Jetty server. main reads the HTTP port and
 * the primary data source's connection properties, then hands them to start. start builds a DBCP
 * pool from those properties and binds it in JNDI under the primary data source key. It then wires
 * one Spring web context into both a ContextLoaderListener and a DispatcherServlet, behind a
 * header sign-in filter, and starts the server. The StartUp listener is registered before Spring's
 * listener, so the primary data source is initialized before the Spring context loads, and the
 * pool is closed once the server stops.
 */
package com.torneno.rdbms;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.config.PrimaryDataSourceConfig;
import com.torneno.rdbms.config.PrimaryDataSourceShutdown;
import com.torneno.rdbms.datasource.BusinessDataSourceValidator;
import com.torneno.rdbms.datasource.DataSourceLoggingSpringConfig;
import com.torneno.rdbms.datasource.DataSourceProviderSpringConfig;
import com.torneno.rdbms.edp.v1.api.EdpApiExceptionHandler;
import com.torneno.rdbms.edp.v1.api.EdpController;
import com.torneno.rdbms.edp.v1.config.EdpApiSpringConfig;
import com.torneno.rdbms.hb.DataSourceConfigHelper;
import com.torneno.security.auth.HeaderSignInFilter;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.base.Throwables;
import com.google.common.net.HostAndPort;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;

/**
 * Runs the program as a web application in embedded Jetty: the primary data source's pool is bound
 * in JNDI under its key, the primary data source is initialized at start-up and closed at shutdown,
 * and a DispatcherServlet serves the Spring configurations. Argument: the HTTP port (default: the
 * port of the suite's serverAndPort setting).
 */
public final class WebAppStart {
  private static final Logger LOG = Logger.getLogger(WebAppStart.class);

  private WebAppStart() {
  }

  public static void main(String[] args) throws Exception {
    SuiteConfiguration suite = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    // A port given as the first argument wins; otherwise it comes from the suite's server-and-port
    // setting, so "host:8080" gives 8080, and a setting without a port makes Guava's getPort
    // throw.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : HostAndPort.fromString(suite.getServerAndPort()).getPort();
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    Properties connection = new Properties();
    // The properties file registered for the primary data source key supplies the
    // hibernate.connection.* entries; try-with-resources closes the stream even when loading
    // fails.
    try (InputStream in = DataSourceConfigHelper.getPropertiesFileUrl(dc.getPrimaryDataSourceKey()).openStream()) {
      connection.load(in);
    }
    // join blocks the main thread until the server stops.
    start(port, connection).join();
  }

  /**
   * Starts the server; the primary data source connects with the given hibernate.connection.*
   * settings. A failed start stops the server and throws the start-up error.
   */
  public static Server start(int port, Properties connection) throws Exception {
    DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
    SuiteConfiguration suite = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

    BasicDataSource pool = new BasicDataSource();
    pool.setDriverClassName(connection.getProperty("hibernate.connection.driver_class"));
    pool.setUrl(connection.getProperty("hibernate.connection.url"));
    pool.setUsername(connection.getProperty("hibernate.connection.username"));
    pool.setPassword(connection.getProperty("hibernate.connection.password"));
    pool.setMinIdle(dc.getDataSourceMinPoolSize());
    pool.setMaxTotal(dc.getDataSourceMaxPoolSize());
    pool.setMaxIdle(dc.getDataSourceMaxIdlePoolSize());
    pool.setMaxWaitMillis(dc.getDataSourceMaxWaitMs());
    pool.setDefaultTransactionIsolation(dc.getTransactionIsolationLevel());
    // Constructing the Jetty Resource binds the pool in JNDI under the primary data source key as
    // a side effect, so the object is not kept.
    new Resource(dc.getPrimaryDataSourceKey(), pool);

    AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
    spring.register(ApplicationContextHolder.class, DataSourceProviderSpringConfig.class,
        DataSourceLoggingSpringConfig.class, DelegatingWebMvcConfiguration.class, EdpApiSpringConfig.class,
        EdpController.class, EdpApiExceptionHandler.class, FeatureToggleClient.class);
    // Registers the already loaded SuiteConfiguration as the singleton bean suiteConfiguration, so
    // Spring beans receive this same instance.
    spring.addBeanFactoryPostProcessor(beans -> beans.registerSingleton("suiteConfiguration", suite));

    WebAppContext webApp = new WebAppContext();
    webApp.setContextPath("/" + suite.getContextPath());
    suite.getBasePath().mkdirs();
    webApp.setResourceBase(suite.getBasePath().getPath());
    webApp.setParentLoaderPriority(true);
    // Makes a start-up exception from a listener or servlet fail server.start(); start relies on
    // this to stop the server and rethrow.
    webApp.setThrowUnavailableOnStartupException(true);
    // Listener order matters: StartUp must run before ContextLoaderListener so the Spring context
    // finds the primary data source initialized, and listeners are destroyed in reverse order.
    webApp.addEventListener(new StartUp());
    webApp.addEventListener(new PrimaryDataSourceShutdown());
    webApp.addEventListener(new ContextLoaderListener(spring));
    webApp.addEventListener(new BusinessDataSourceValidator());
    webApp.addFilter(new FilterHolder(new HeaderSignInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    DispatcherServlet dispatcherServlet = new DispatcherServlet(spring);
    // A request that matches no handler raises NoHandlerFoundException, so exception handlers can
    // answer it instead of the servlet sending a 404 itself.
    dispatcherServlet.setThrowExceptionIfNoHandlerFound(true);
    ServletHolder dispatcher = new ServletHolder(dispatcherServlet);
    // Init order 1 creates the dispatcher while the context starts rather than on its first
    // request, so its failures also fail the start.
    dispatcher.setInitOrder(1);
    webApp.addServlet(dispatcher, "/*");

    Server server = new Server(port);
    server.setHandler(webApp);
    server.setStopAtShutdown(true);
    // Closes the pool once the server has stopped; a close failure is only logged, so stopping
    // still completes.
    server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
      @Override
      public void lifeCycleStopped(LifeCycle event) {
        try {
          pool.close();
        } catch (SQLException e) {
          LOG.warn("Could not close the pool of " + dc.getPrimaryDataSourceKey(), e);
        }
      }
    });
    // A failed start stops the server, which also closes the pool through the listener above, and
    // then rethrows the original exception to the caller.
    try {
      server.start();
    } catch (Exception e) {
      server.stop();
      throw e;
    }
    return server;
  }

  /**
   * Makes the web application's class loader known to the configuration and initializes the
   * primary data source.
   */
  private static class StartUp implements ServletContextListener {
    /**
     * The configuration loader gets the web app's class loader before PrimaryDataSourceConfig
     * runs. If finishing fails, contextDestroyed resets the loader, an unchecked error is rethrown
     * as is, and a checked one is wrapped in IllegalStateException; with
     * throwUnavailableOnStartupException set, either one fails server.start().
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
      ConfigurationLoader.setWebAppClassLoader(sce.getServletContext().getClassLoader());
      try {
        new PrimaryDataSourceConfig().finish();
      } catch (Exception e) {
        contextDestroyed(sce);
        Throwables.throwIfUnchecked(e);
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
      ConfigurationLoader.setWebAppClassLoader(null);
    }
  }
}
