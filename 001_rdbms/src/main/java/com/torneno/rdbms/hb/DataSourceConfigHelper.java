package com.torneno.rdbms.hb;

import antlr.Utils;

import com.torneno.common.ClassUtils;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.BusinessDataSourceConnectionProvider;
import com.torneno.rdbms.datasource.BusinessDataSourceTransactionManagerLookup;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.hb.dialect.AppianDialectResolver;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import javax.persistence.ValidationMode;

import org.apache.log4j.Logger;
import org.hibernate.dialect.resolver.DialectFactory;
import org.hibernate.transaction.JTATransactionFactory;

public final class DataSourceConfigHelper {

  public static final String JTA_TRANSACTION_PROPERTY = "jta";

  private DataSourceConfigHelper() {}

  private static Supplier<DataSourceService> dataSourceServiceSupplier = () -> ApplicationContextHolder
          .getBean(DataSourceService.class);
  private static final Logger LOG = Logger.getLogger(DataSourceConfigHelper.class);

  /**
   * Retrieves the Hibernate Properties for the given data source key
   *
   * @param dataSourceKey
   *          the data source referenced by the persistence unit
   */
  public static Properties getHibernatePropertiesForDataSource(String dataSourceKey) {
    // A null or empty key is rejected before any global state is changed.
    if (dataSourceKey == null || dataSourceKey.length() == 0) {
      throw new IllegalArgumentException("The data source key must be non-empty.");
    }

    // Register the appian dialect resolver with the dialect factory via reflection
    try {
      // Registration goes through reflection and runs again on every call to this method.
      ClassUtils.invokeStaticMethod(DialectFactory.class, "registerDialectResolver",
              new Class[] { String.class }, new Object[] { AppianDialectResolver.class.getName() });
    } catch (Exception e) {
      throw new IllegalStateException("Could not register the dialect resolver.", e);
    }

    // Enable direct class loading in antlr
    try {
      ClassUtils.setStaticField(Utils.class, "useDirectClassLoading", true);
    } catch (Exception e) {
      throw new IllegalStateException("Could not configure ANTLR classloading.", e);
    }

    Properties props = new Properties();

    // In-memory data sources take priority over both JNDI and file lookup. The stored Properties
    // object itself is returned and then changed by the settings below.
    if (MEMORY_DS.containsKey(dataSourceKey)) {
      props = MEMORY_DS.get(dataSourceKey);
    } else if (isRunningInAppServer()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Data source will be retrieved from JNDI using the key: " + dataSourceKey);
      }
      props = new Properties();
      props.setProperty("hibernate.connection.datasource", dataSourceKey);
      DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);
      String connectionProviderClassName = LoggingDatasourceConnectionProvider.class.getName();
      // Any data source other than the primary one
      if (!dataSourceKey.equals(dataConfiguration.getPrimaryDataSourceKey())) {
        connectionProviderClassName = BusinessDataSourceConnectionProvider.class.getName();
        setupJtaStrategiesIfAdminConsoleDataSource(dataSourceKey, props);
      }

      props.setProperty("hibernate.connection.provider_class", connectionProviderClassName);
    } else {
      String targetConfigFile = getPropertiesFileName(dataSourceKey);

      if (LOG.isInfoEnabled()) {
        LOG.info("JNDI is not present, loading data source config from file: " + targetConfigFile);
      }

      try {
        // A missing resource gives a null stream, so load() throws and the catch reports a missing
        // file.
        try (InputStream is = DataSourceConfigHelper.class.getResourceAsStream("/" + targetConfigFile)) {
          props.load(is);
        }
      } catch (Exception e) {
        throw new IllegalStateException("Invalid data source key \"" + dataSourceKey
                + "\" or missing data source properties file: " + targetConfigFile, e);
      }

      props.setProperty("hibernate.connection.provider_class",
              AppianHbConnectionProvider.class.getName());
      // Only the last path segment is stored, so "jdbc:appian/appdb" becomes "appdb".
      props.setProperty(AppianHbConnectionProvider.PROP_DS_KEY, getDataSourceKeyForJavaSe(dataSourceKey));
    }

    props.setProperty("hibernate.validator.apply_to_ddl", "false");

    props.setProperty("hibernate.validator.autoregister_listeners", "false");

    // Disable bean validation globally by default.
    props.setProperty("javax.persistence.validation.mode", ValidationMode.NONE.toString());

    // Enable Hibernate nullability checks
    props.setProperty("hibernate.check_nullability", "true");

    return props;

  }

  private static void setupJtaStrategiesIfAdminConsoleDataSource(String dataSourceKey, Properties props) {
    DataSourceService dataSourceService = dataSourceServiceSupplier.get();
    Optional<DataSourceInfo> dataSourceInfo = dataSourceService.getByName(dataSourceKey);
    // JTA settings are added only when the data source service knows this key.
    if (dataSourceInfo.isPresent()) {
      props.put("hibernate.current_session_context_class", JTA_TRANSACTION_PROPERTY);
      props.put("hibernate.transaction.factory_class", JTATransactionFactory.class.getName());
      props.put("hibernate.transaction.manager_lookup_class",
              BusinessDataSourceTransactionManagerLookup.class.getName());
    }
  }

  private static boolean isRunningInAppServer() {
    // The presence of a web app class loader is taken to mean JNDI is available.
    return ConfigurationLoader.getWebAppClassLoader() != null;
  }

  /**
   * Converts a data source key into a suffix suitable for looking up JNDI metadata or a properties
   * file, by keeping only the part after the last ':' and the last '/'.
   * @param dataSourceKey the JNDI name or properties file identifier
   * @return the properties file prefix. Example: appdb
   */
  private static String getDataSourceKeyForJavaSe(String dataSourceKey) {
    // If neither ':' nor '/' is present, lastIndexOf returns -1 and the whole key is kept.
    String key = dataSourceKey.substring(dataSourceKey.lastIndexOf(':') + 1);
    return key.substring(key.lastIndexOf('/') + 1);
  }

  /**
   * Returns the properties file used to configure the data source with the given key. For example,
   * returns "hibernate.appdb.properties" for "jdbc:appian/appdb".
   */
  public static String getPropertiesFileName(String dataSourceKey) {
    String key = getDataSourceKeyForJavaSe(dataSourceKey);

    return "hibernate." + key + ".properties";
  }

  /**
   * Returns the URL of the properties file used to configure the data source with the given key.
   */
  public static URL getPropertiesFileUrl(String dataSourceKey) {
    return DataSourceConfigHelper.class.getResource("/" + getPropertiesFileName(dataSourceKey));
  }

  //// Support for in-memory data sources ////

  private static final Map<String, Properties> MEMORY_DS = Collections.synchronizedMap(new HashMap<String, Properties>());
  private static int memoryDsCount = 0;

  /**
   * Creates an in-memory data source based on the given JDBC connection properties and returns its
   * key. After using the data source, call removeInMemoryDataSource() to free up memory.
   */
  public static String defineInMemoryDataSource(String url, String user, String pass) {
    synchronized (MEMORY_DS) {
      String key = "memoryDs." + memoryDsCount++;

      Properties props = new Properties();
      props.put("hibernate.connection.url", url);
      props.put("hibernate.connection.username", user);
      props.put("hibernate.connection.password", pass);
      // The dialect is picked from the URL up front, so no dialect resolution happens later.
      props.put("hibernate.dialect", AppianDialectResolver.resolveByUrl(url).getClass().getName());

      MEMORY_DS.put(key, props);
      return key;
    }
  }

  /**
   * Removes an in-memory data source key by removing the program's reference to it, which
   * effectively frees up the memory it consumes. Once a data source has been removed, it is not
   * reusable.
   */
  public static void removeInMemoryDataSource(String dataSourceKey) {
    synchronized (MEMORY_DS) {
      MEMORY_DS.remove(dataSourceKey);
    }
  }

  @VisibleForTesting
  public static void setDataSourceServiceSupplier(
          Supplier<DataSourceService> dataSourceServiceSupplier) {
    DataSourceConfigHelper.dataSourceServiceSupplier = dataSourceServiceSupplier;
  }

  @VisibleForTesting
  public static Supplier<DataSourceService> getDataSourceServiceSupplier() {
    return dataSourceServiceSupplier;
  }
}
