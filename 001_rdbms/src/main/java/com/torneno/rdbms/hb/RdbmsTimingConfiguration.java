package com.torneno.rdbms.hb;

import com.torneno.core.configuration.FeatureToggles;
import com.torneno.rdbms.common.DataSourceConnectionException;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.authz.ActionNameResolver;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import javax.persistence.PersistenceException;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;

/**
 * Class encapsulating dao/data service performance logging to a file and/or primary datasource db.
 */
public class RdbmsTimingConfiguration
{
  public static final String TIMING_LOG_NAME = "com.appian.perflogs.dao-trace";
  private static final Logger DAO_TIMING_LOG = Logger.getLogger(TIMING_LOG_NAME);
  private static final String PRIMARY_DS = "primaryDS";
  private static final String DEFAULT_TIMING_LABEL = "-";
  private static final long NANOS_PER_MS = 1000000L;
  private static final double NANOS_PER_MS_DOUBLE = 1E6;

  private final ActionNameResolver actionNameResolver;
  private final FeatureToggles featureToggles;
  private final SecurityContextProvider securityContextProvider;
  private final String dsKey;

  public RdbmsTimingConfiguration(ActionNameResolver actionNameResolver, FeatureToggles featureToggles,
      SecurityContextProvider securityContextProvider, DataSourceConfig dataSourceConfig)
  {
    this(actionNameResolver, featureToggles, securityContextProvider,
        dataSourceConfig.getPrimaryDataSourceKey());
  }

  public RdbmsTimingConfiguration(ActionNameResolver actionNameResolver, FeatureToggles featureToggles,
      SecurityContextProvider securityContextProvider, String dsKey)
  {
    this.actionNameResolver = actionNameResolver;
    this.featureToggles = featureToggles;
    this.securityContextProvider = securityContextProvider;
    this.dsKey = dsKey;
  }

  /**
   * Format:
   * <dsKey> <action> <loggedInUser> <timeInMs>
   * <p>
   * Action is the resolved action name for file logging, and the action name without its package prefix for primary DS
   *
   * @param args arguments of the proxied method
   * @param methodInvocation information about the method being invoked
   * @param start start time
   */
  public void logDataCall(Object[] args, MethodInvocation methodInvocation, long start)
  {
    // Elapsed time is taken first, so the name lookups below are not counted in the timing.
    final long total = System.nanoTime() - start;

    String actionName;
    // Resolver failures are written into the log line instead of being thrown, so timing never
    // breaks the data call it measures.
    try
    {
      actionName = actionNameResolver.getActionName(methodInvocation);
    }
    catch (Exception e)
    {
      actionName = "[exception: " + e + "]";
    }

    String securityContextName;
    try
    {
      securityContextName = securityContextProvider.get().getName();
    }
    catch (Exception e)
    {
      securityContextName = "[exception: " + e + "]";
    }

    // The file log always gets the full action name, and the primary DS record gets the shortened
    // name.
    if (DAO_TIMING_LOG.isInfoEnabled())
    {
      DAO_TIMING_LOG.info(dsKey + " " + actionName + " " + securityContextName + " " + time(total));
    }

    if (featureToggles.isDataCallTrackingEnabled())
    {
      // The regex strips a leading lowercase dotted prefix, for example "com.foo.Dao.get" becomes
      // "Dao.get"; a name with no such prefix is left unchanged.
      ConfigurationFactory.getConfiguration(DataConfiguration.class).getRdbmsTimingService().logDataCall(PRIMARY_DS, actionName.replaceFirst("^[a-z\\.]+\\.", ""), securityContextName,
          total, args);
    }
  }

  public boolean isTimingEnabled()
  {
    return DAO_TIMING_LOG.isInfoEnabled() || featureToggles.isDataCallTrackingEnabled();
  }

  public void handleConnectionErrors(Throwable t)
  {
    handleConnectionErrors(t, ErrorCode.RDBMS_PRIMARY_DATA_SOURCE_CONNECTION_ERROR, dsKey);
  }

  /**
   * Throws a RuntimeException to the user if a exception indicating database connection errors is detected.
   *
   * @param t Throwable to inspect for indication of database connection issues.
   * @param errorCodeWhenCannotConnect Error code for Exceptions related to database connections issues.
   * @param dsKey The data source key that was used when attempting the query.
   */
  public static void handleConnectionErrors(Throwable t, ErrorCode errorCodeWhenCannotConnect, String dsKey)
  {
    // A PersistenceException is unwrapped one level so the Hibernate cause can be matched, but the
    // original throwable is still the one attached to the thrown exception.
    Throwable e = t instanceof PersistenceException && t.getCause() != null ? t.getCause() : t;
    // Only these three shapes count as connection failures; any other throwable returns without
    // effect and the caller must handle it.
    if (e instanceof JDBCConnectionException
        || ((e instanceof GenericJDBCException) && "Cannot open connection".equals(e.getMessage()))
        || (e instanceof HibernateException && HbConfigurationHelper.APPIAN_MSG_WHEN_CANNOT_CONNECT.equals(e.getMessage())))
    {
      // A null error code falls back to the exception's own default code.
      if (errorCodeWhenCannotConnect != null)
      {
        throw new DataSourceConnectionException(dsKey, t, errorCodeWhenCannotConnect);
      }
      throw new DataSourceConnectionException(dsKey, t);
    }
  }

  private String time(long nanos)
  {
    // A negative duration, such as from a start value later than now, is logged as "-" and not as
    // a negative number.
    if (nanos < 0)
    {
      return DEFAULT_TIMING_LABEL;
    }

    // For example 1500000 ns becomes "1.5".
    return String.valueOf(nanos / NANOS_PER_MS_DOUBLE);
  }
}
