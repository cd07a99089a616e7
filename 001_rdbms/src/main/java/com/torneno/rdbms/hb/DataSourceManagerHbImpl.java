package com.torneno.rdbms.hb;

import com.torneno.common.ContextClassLoaderSwitcher;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.lucene.AppianAnalyzer;
import com.torneno.common.lucene.IndexedInLucene;
import com.torneno.common.lucene.LuceneBridge;
import com.torneno.common.lucene.SearchEngineLuceneImpl;
import com.torneno.common.persistence.GenericDao;
import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineProvider;
import com.torneno.rdbms.common.DataSourceConnectionException;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.common.DataSourceMetadata;
import com.torneno.rdbms.common.dao.DaoFactory;
import com.torneno.rdbms.common.dao.DaoProvider;
import com.torneno.rdbms.common.schema.SchemaHandlingOption;
import com.torneno.rdbms.common.schema.SchemaManager;
import com.torneno.rdbms.common.schema.SchemaMigrator;
import com.torneno.rdbms.common.search.DeltaLoader;
import com.torneno.rdbms.common.search.IndexUpdateStats;
import com.torneno.rdbms.common.search.SearchIndexSyncTimerTask;
import com.torneno.rdbms.common.search.SearchIndexSynchronizer;
import com.torneno.rdbms.common.search.SyncConfig;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.config.SearchConfig;
import com.torneno.rdbms.hb.search.IndexingHibernateEventListener;
import com.torneno.rdbms.hb.search.SearchIndexSynchronizerHbImpl;
import com.torneno.rdbms.hb.track.ChangeTrackingHibernateEventListener;
import com.torneno.rdbms.hb.track.Tracked;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderServiceContextImpl;
import com.torneno.security.authz.ActionNameResolver;
import com.torneno.security.authz.ActionNameResolverImpl;
import com.torneno.security.authz.AppianAuthorizationProvider;
import com.torneno.security.authz.AuthorizationMethodInterceptor;
import com.torneno.security.authz.AuthorizationProvider;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.MethodInvocationReflectionImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.event.EventListeners;
import org.hibernate.event.EventSource;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;

/**
 * Contains all data source-specific resources and provides APIs for data source operations
 * such as initialize, close, schema operations, search index management, etc.
 */
public class DataSourceManagerHbImpl implements DaoFactory, DataSourceManager {

  /**
   * General logger for lifecycle, schema and search messages, each prefixed with the data source
   * key in brackets.
   */
  private static final Logger LOG = Logger.getLogger(DataSourceManagerHbImpl.class);

  /**
   * Name of the separate logger that receives one line per proxied DAO call when its INFO level is
   * enabled.
   */
  public static final String TIMING_LOG_NAME = "com.appian.perflogs.dao-trace";
  private static final Logger DAO_TIMING_LOG = Logger.getLogger(TIMING_LOG_NAME);

  /**
   * Identifies the data source both in log and exception messages and when loading the Hibernate
   * properties in createNewEjb3Config; the constructor rejects a blank value.
   */
  private final String dsKey;
  /**
   * Own copy of the entity classes passed to the constructor; each is added as an annotated class
   * to every new Ejb3Configuration.
   */
  private final Set<Class<?>> entityClasses = new HashSet<Class<?>>();
  /**
   * DAO interface to DAO implementation class; filled by registerDao and read by getDaoImplClass.
   */
  private final Map<Class<?>, Class<?>> daoMappings = new HashMap<Class<?>, Class<?>>();
  /**
   * Entity class to DAO interface, derived in registerDao from the implementation's generic
   * superclass; a second DAO for the same entity replaces the first.
   */
  private final Map<Class<?>, Class<?>> entityToDaoMappings = new HashMap<Class<?>, Class<?>>();
  /**
   * Optional error code put on the DataSourceConnectionException raised by handleConnectionErrors;
   * when null the exception is built without one.
   */
  private final ErrorCode errorCodeWhenCannotConnect;

  /**
   * Thread-bound session provider that lazily builds the factory; shared with every DaoContext,
   * the synchronizer and the transaction methods.
   */
  private final HbSessionProvider sp;
  /**
   * Gives DAOs and the indexing listener lazy access to getSearchEngine, which returns null while
   * search is disabled.
   */
  private final SearchEngineProvider sep;
  /**
   * Entity classes annotated with IndexedInLucene, kept in the iteration order of the constructor
   * argument.
   */
  private final Set<Class<?>> indexedEntityClasses;
  /**
   * One EntityMetadata per indexed entity, taken from its bridge; passed to the search engine and
   * the synchronizer.
   */
  private final Set<EntityMetadata> indexedEntityMds;
  /**
   * Bridge instance created for each indexed entity class, handed to the search engine.
   */
  private final Map<Class<?>, LuceneBridge> indexedClassToLuceneBridge;
  /**
   * Entity classes annotated with Tracked; their names configure the change tracking listener and
   * the set is passed into each DaoContext.
   */
  private final Set<Class<?>> trackedEntityClasses;

  /**
   * Read when a new Ejb3Configuration is built; ignored there when a changelog path is set,
   * because hbm2ddl is then forced to NONE.
   */
  private SchemaHandlingOption schemaHandlingOption;
  /**
   * When non-null the schema is owned by the changelog: ensureSchema migrates it and dropSchema
   * drops it through a SchemaMigrator.
   */
  private String changelogFilePath;
  /**
   * Search is enabled only when this is non-null and has a non-null index directory path; every
   * search-related method checks both.
   */
  private SearchConfig searchConfig;
  /**
   * Read when each DaoInvocationHandler is constructed, so DAOs obtained before a call to
   * setAuthorizationProvider keep the provider they were built with.
   */
  private AuthorizationProvider authzProvider;
  /**
   * Cached configuration used to build the factory; cleared by close(), so changes to the schema,
   * changelog or search settings reach it only after close().
   */
  private Ejb3Configuration jpaCfg;
  /**
   * Non-null while the data source is built; commit, rollback and close check it so they do not
   * build a factory just to finish work.
   */
  private EntityManagerFactory jpaEntityManagerFactory;
  private SearchEngine searchEngine;
  /**
   * Created on demand by getIndexingListener and cleared by close(), so a rebuilt configuration
   * after close() gets a fresh listener.
   */
  private IndexingHibernateEventListener indexingListener;
  private SearchIndexSynchronizer searchIndexSynchronizer;
  /**
   * Non-daemon timer running the periodic search index sync; cancelled and cleared first in
   * close().
   */
  private Timer searchIndexSyncTimer;
  /**
   * Created once and never cleared by close(), so later configurations reuse the same instance.
   */
  private ChangeTrackingHibernateEventListener changeTrackingListener;

  /**
   * Convenience constructor with no error code for connection failures.
   */
  public DataSourceManagerHbImpl(String dsKey, Set<Class<?>> entityClasses,
                                 Map<Class<?>, Class<?>> daoMappings) {
    this(dsKey, entityClasses, daoMappings, null);
  }

  public DataSourceManagerHbImpl(String dsKey, Set<Class<?>> entityClasses,
                                 Map<Class<?>, Class<?>> daoMappings, ErrorCode errorCodeWhenCannotConnect) {
    // Rejects null, empty and whitespace-only keys before any state is built.
    if (StringUtils.isBlank(dsKey)) {
      throw new IllegalArgumentException("The data source key must not be blank.");
    }

    this.dsKey = dsKey;
    this.entityClasses.addAll(entityClasses);
    // Runs after entityClasses is copied and validates each implementation's DaoContext
    // constructor, so a bad mapping fails construction here.
    registerDaos(daoMappings); //this will populate entityToDaoMappings
    this.errorCodeWhenCannotConnect = errorCodeWhenCannotConnect;

    // The two providers are inner-class instances that call back into this manager, so sessions
    // and the engine are only built when first requested.
    this.sp = new HbSessionProviderImpl();
    this.sep = new SearchEngineProviderImpl();

    //initialize fields related to the Lucene-indexed data
    indexedEntityClasses = Sets.newLinkedHashSet();
    // Linked sets keep the metadata order equal to the order in which the indexed classes are met
    // below.
    indexedEntityMds = Sets.newLinkedHashSet();
    indexedClassToLuceneBridge = Maps.newHashMap();

    // For each IndexedInLucene entity a bridge is created through its no-argument constructor; any
    // failure aborts construction with the bridge class and entity name.
    for (Class<?> c : entityClasses) {
      IndexedInLucene annotation = c.getAnnotation(IndexedInLucene.class);
      if (annotation != null) {
        //instantiate bridge
        Class<? extends LuceneBridge> bridgeClass = annotation.bridge();
        LuceneBridge bridge;
        try {
          bridge = bridgeClass.newInstance();

        } catch (Exception e) {
          throw new IllegalStateException("Could not instantiate Lucene bridge " + bridgeClass + " for entity: " + c.getName(), e);
        }

        //update indexed info
        indexedEntityMds.add(bridge.getEntityMetadata());
        indexedEntityClasses.add(c);
        indexedClassToLuceneBridge.put(c, bridge);
      }
    }


    //initialize fields related to the tracked data
    trackedEntityClasses = new HashSet<Class<?>>();
    // Tracked entities are only collected here; their names reach the change tracking listener
    // when it is first requested.
    for (Class<?> c : entityClasses) {
      Tracked annotation = c.getAnnotation(Tracked.class);
      if (annotation != null) {
        trackedEntityClasses.add(c);
      }
    }

    //initialize other fields
    this.schemaHandlingOption = SchemaHandlingOption.NONE;
    // Defaults: no schema handling, no changelog, search disabled; the setters are meant to be
    // called before the factory is first built.
    this.changelogFilePath = null;
    this.searchConfig = null;
    this.authzProvider = new AppianAuthorizationProvider();
  }

  public String getDataSourceKey() {
    return dsKey;
  }

  public SchemaHandlingOption getSchemaHandlingOption() {
    return schemaHandlingOption;
  }

  public void setSchemaHandlingOption(SchemaHandlingOption schemaHandlingOption) {
    this.schemaHandlingOption = schemaHandlingOption;
  }

  public String getChangelogFilePath() {
    return this.changelogFilePath;
  }

  public void setChangelogFilePath(String changelogFilePath) {
    this.changelogFilePath = changelogFilePath;
  }

  public SearchConfig getSearchConfig() {
    return this.searchConfig;
  }

  public void setSearchConfig(SearchConfig searchConfig) {
    this.searchConfig = searchConfig;
  }

  public AuthorizationProvider getAuthorizationProvider() {
    return this.authzProvider;
  }

  public void setAuthorizationProvider(AuthorizationProvider authzProvider) {
    this.authzProvider = authzProvider;
  }

  /**
   * Registers a DAO whose implementation must have a public constructor taking a DaoContext and
   * must directly extend a parameterized class whose first type argument is the entity; for
   * example an implementation extending a base of type <User, Long> maps User to the given
   * interface.
   */
  public <D extends GenericDao<?,?>> void registerDao(Class<D> daoInterface, Class<? extends D> daoImplClass) {
    // Basic sanity check for existance of the Constructor with a DaoContext as the parameter
    Class<?>[] daoConstructorParamTypes = new Class<?>[]{DaoContext.class};
    try {
      // getConstructor throws NoSuchMethodException when the constructor is missing or not public;
      // the cause is dropped and replaced by a message naming the required signature.
      daoImplClass.getConstructor(daoConstructorParamTypes);
    } catch (Exception ignored) {
      throw new IllegalStateException("The impl class for the DAO " + daoInterface.getName() + " must have the following " +
                "constructor: " + daoImplClass.getName() + "(" + Arrays.toString(daoConstructorParamTypes) + ")");
    }

    this.daoMappings.put(daoInterface, daoImplClass);

    // the entity is the first generic type argument of the DAO impl's superclass
    @SuppressWarnings("unchecked")
    Class<?> daoEntity = (Class<?>) ((ParameterizedType) daoImplClass.getGenericSuperclass()).getActualTypeArguments()[0];
    entityToDaoMappings.put(daoEntity, daoInterface);
  }

  private void registerDaos(Map<Class<?>, Class<?>> daoMappings) {
    // A null map means no DAOs are registered at construction; registerDao can still add them
    // later.
    if (daoMappings == null) return;

    for (Map.Entry<Class<?>, Class<?>> mapping : daoMappings.entrySet()) {
      @SuppressWarnings("unchecked")
      Class<GenericDao> daoInterface = (Class<GenericDao>) mapping.getKey();
      @SuppressWarnings("unchecked")
      Class<GenericDao> daoImpl = (Class<GenericDao>) mapping.getValue();
      this.registerDao(daoInterface, daoImpl);
    }
  }

  /**
   * The double cast through Map<?, ?> only retypes the raw map for callers; the returned view is
   * read-only and reflects later registrations.
   */
  @SuppressWarnings("unchecked")
  public <D extends GenericDao<?,?>> Map<Class<D>, Class<? extends D>> getRegisteredDaos() {
    return Collections.unmodifiableMap((Map<? extends Class<D>, ? extends Class<D>>) (Map<?, ?>) daoMappings);
  }

  /**
   * Resolves the entity by fully qualified name through Class.forName, so the name must be
   * loadable from this class's loader.
   */
  public GenericDao getDaoForEntity(String entityName, SecurityContextProvider scp) {
    final Class<?> entityClass;
    try {
      entityClass = Class.forName(entityName);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("No class found for entity: "+ entityName, e); 
    }
    return getDaoForEntity(entityClass, scp);
  }

  @SuppressWarnings("unchecked")
  public <T, I> GenericDao<T, I> getDaoForEntity(Class<T> entityClass, SecurityContextProvider scp) {
    // Looks up the interface registered for exactly this class; subclasses and proxies of an
    // entity do not match.
    Class<GenericDao<T, I>> targetDaoInterface = (Class<GenericDao<T, I>>) entityToDaoMappings.get(entityClass);
    if (targetDaoInterface == null) {
      throw new IllegalStateException("No DAO has been registered for the entity: " + entityClass.getName());
    }
    return getDao(targetDaoInterface, scp);
  }

  /**
   * Each call builds a new DAO implementation and DaoContext; nothing is cached, so the returned
   * proxy is cheap to discard but not shared.
   */
  public <D extends GenericDao<?,?>> D getDao(Class<D> targetDaoInterface, SecurityContextProvider scp) {

    Class<D> daoImplClass = getDaoImplClass(targetDaoInterface);
    // Reflection and construction failures, including exceptions thrown by the DAO constructor
    // itself, are wrapped in a RuntimeException naming the implementation class.
    Class<?>[] daoConstructorParamTypes = new Class<?>[] { DaoContext.class };
    D daoImpl;
    try {
      Constructor<D> c = daoImplClass.getConstructor(daoConstructorParamTypes);
      // The context carries this manager's own session provider, so the DAO uses the current
      // thread's session from this data source's factory.
      DaoContext daoContext = new DaoContext(sp, this, scp, sep, trackedEntityClasses);
      daoImpl = c.newInstance(daoContext);
    } catch (Exception e) {
      throw new RuntimeException("Could not instantiate DAO class: " + daoImplClass.getName(), e);
    }

    return wrapInProxy(targetDaoInterface, daoImpl, scp);
  }

    /**
     * Creates a DAO that uses the given EntityManager provider (emp) and DaoProvider instead of
     * this data source's session provider.
     *
     * The binder is set on DAOs that extend GenericDaoWithRoleMapHbImpl.
     */
    public <D extends GenericDao<?,?>> D getDao(Class<D> targetDaoInterface, Provider<EntityManager> emp,
                                    DaoProvider dp, SecurityContextProvider scp, KdbRdbmsIdBinder binder) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Instantiating DAO " + targetDaoInterface.getName() + ". emp=" + emp);
      }

      // Same construction path as the other getDao, but the context gets the supplied
      // EntityManager provider and DaoProvider instead of this manager's session provider.
      Class<D> daoImplClass = getDaoImplClass(targetDaoInterface);
      Class<?>[] daoConstructorParamTypes = new Class<?>[] { DaoContext.class };
      D daoImpl;
      try {
        Constructor<D> c = daoImplClass.getConstructor(daoConstructorParamTypes);
        DaoContext daoContext = new DaoContext(emp, dp, scp, sep, trackedEntityClasses);
        daoImpl = c.newInstance(daoContext);
        // Only role-map DAOs receive the binder; for other DAOs the argument is ignored and may be
        // null.
        if(daoImpl instanceof GenericDaoWithRoleMapHbImpl ) {
          ((GenericDaoWithRoleMapHbImpl) daoImpl).setKdbRdbmsIdBinder(binder);
        }
      } catch (Exception e) {
        throw new RuntimeException("Could not instantiate DAO class: " + daoImplClass.getName(), e);
      }

      return wrapInProxy(targetDaoInterface, daoImpl, scp);
    }

  @SuppressWarnings("unchecked")
  private <D extends GenericDao<?,?>> Class<D> getDaoImplClass(Class<D> targetDaoInterface) {
    Class<D> daoImplClass = (Class<D>) daoMappings.get(targetDaoInterface);
    if (daoImplClass == null) {
      throw new IllegalStateException("No DAO implementation class has been registered for: " + targetDaoInterface.getName());
    }
    return daoImplClass;
  }

  /**
   * The proxy implements the requested interface, plus DeltaLoader when the implementation does,
   * so callers can cast it to DeltaLoader; it is defined in this class's class loader.
   */
  private <D extends GenericDao<?,?>> D wrapInProxy(Class<D> targetDaoInterface, D daoImpl, SecurityContextProvider scp) {
    InvocationHandler ih = new DaoInvocationHandler<D>(targetDaoInterface, daoImpl, scp);
    @SuppressWarnings("unchecked")
    D proxy = (D) Proxy.newProxyInstance(this.getClass().getClassLoader(), daoImpl instanceof DeltaLoader ? new Class[] { targetDaoInterface, DeltaLoader.class } : new Class[] { targetDaoInterface }, ih);
    return proxy;
  }

  @VisibleForTesting
  public class DaoInvocationHandler<D> implements InvocationHandler {
    private final D daoImpl;
    private final ActionNameResolver actionNameResolver;
    private final AuthorizationMethodInterceptor authzInterceptor;
    private final SecurityContextProvider scp;

    public DaoInvocationHandler(Class<D> daoInterface, D daoImpl, SecurityContextProvider scp) {
      this.daoImpl = daoImpl;
      this.actionNameResolver = new ActionNameResolverImpl(daoInterface);
      this.scp = scp;
      // The interceptor's name is "dao-" followed by the data source key.
      this.authzInterceptor = new AuthorizationMethodInterceptor(authzProvider, scp,
                                      "dao-" + dsKey, actionNameResolver);
    }

    private static final String PRIMARY_DS = "primaryDS";
    private static final String DEFAULT_TIMING_LABEL = "-";
    private static final long NANOS_PER_MS = 1_000_000L;
    private static final double NANOS_PER_MS_DOUBLE = 1_000_000.0;

    /**
     * Formats nanoseconds as fractional milliseconds: 2_500_000 becomes "2.5"; a negative duration
     * prints "-".
     */
    private String time(long nanos) {
      if (nanos < 0) {
        return DEFAULT_TIMING_LABEL;
      } else {
        return String.valueOf(nanos / NANOS_PER_MS_DOUBLE);
      }

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Wraps the real call so the interceptor can inspect the method and arguments and then
      // invoke it on the implementation.
      MethodInvocation impl = new MethodInvocationReflectionImpl(daoImpl, method, args);
      try {
        long start = 0;
        // The toggle configuration is fetched on every call, so enabling timing or data call
        // tracking takes effect without rebuilding DAOs.
        FeatureToggleConfiguration ftc = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
        final boolean timingEnabled = DAO_TIMING_LOG.isInfoEnabled() || ftc.isDataCallTrackingEnabled();
        if (timingEnabled) {
          start = System.nanoTime();
        }

        // Only this call is timed; if it throws, no timing line is written and the exception
        // propagates.
        Object result = authzInterceptor.invoke(impl);
        if (timingEnabled) {
          long total = System.nanoTime() - start;
          String actionName = null;
          String securityContextName = null;
          // Failures while naming the action or the caller must not fail a call that already
          // succeeded, so they are replaced by an "[exception: ...]" label.
          try {
            actionName = actionNameResolver.getActionName(impl);
          } catch (Exception e) {
            actionName = "[exception: " + e + "]";
          }
          try {
            securityContextName = scp.get().getName();
          } catch (Exception e) {
            securityContextName = "[exception: " + e + "]";
          }
          if (DAO_TIMING_LOG.isInfoEnabled()) {
            DAO_TIMING_LOG.info(dsKey + " " + actionName + " " + securityContextName + " " + time(total));
          }
          if (ftc.isDataCallTrackingEnabled()) {
            DataConfiguration dc = ConfigurationFactory.getConfiguration(DataConfiguration.class);
            RdbmsTimingService rdbmsTimingService = dc.getRdbmsTimingService();
            // Strips the leading lowercase dotted package from the action name: for
            // "com.foo.UserDao.find" the regex matches "com.foo." and leaves "UserDao.find"; an
            // "[exception: ...]" label has no such prefix and passes unchanged.
            rdbmsTimingService.logDataCall(PRIMARY_DS, actionName.replaceFirst("^[a-z\\.]+\\.", ""), securityContextName,
              total, args);
          }
        }
        return result;
      } catch (HibernateException e) {
        DataSourceManagerHbImpl.this.handleConnectionErrors(e);
        throw e;
      }
    }

    /**
     * Gives tests the unproxied implementation that this handler delegates to.
     */
    public D getDaoImpl() {
      return daoImpl;
    }
  }

  /**
   * Returns true only when this call started the transaction; a caller that finds one already
   * active gets false and should leave commit to the outer caller.
   */
  public boolean beginTransaction() {
    try {
      // Obtaining the session builds the factory on first use, so this call can run schema
      // migration and search index setup.
      Session session = sp.getSession();
      boolean begin = false;
      try {
        begin = !session.getTransaction().isActive();
      } catch (HibernateException e) {
        //the transaction state cannot be read - start a transaction
        begin = true;
      }
      if (begin) {
        // Hibernate's beginTransaction opens the transaction on the same thread-bound session that
        // commit and rollback later read.
        session.beginTransaction();
      }
      return begin;

    } catch (HibernateException e) {
      handleConnectionErrors(e);
      throw e;
    }
  }

  public void commitTransaction() {
    // Without this check sp.getSession() would try to build the factory just to commit.
    if (jpaEntityManagerFactory == null) {
      //do nothing - the data source is not functioning
      return;
    }

    try {
      Session s = sp.getSession();
      // Commits the current thread's transaction; after commit it is no longer active, so the
      // rollback that follows only closes the session.
      s.getTransaction().commit();
    } catch (HibernateException e) {
      handleConnectionErrors(e);
      throw e;
    }
  }

  /**
   * Always reached in a finally block by this class's callers; it rolls back only an active
   * transaction and closes the session either way, so the next getCurrentSession on this thread
   * starts fresh.
   */
  public void rollbackTransaction() {
    if (jpaEntityManagerFactory == null) {
      //do nothing - the data source is not functioning
      return;
    }

    //this method does not throw: any exception is logged

    try {
      Session s = sp.getSession();
      try {
        Transaction tx = s.getTransaction();
        if (tx.isActive()) {
          tx.rollback();
        }
      } finally {
        // Closing in finally releases the session even when reading or rolling back the
        // transaction fails.
        if (s.isOpen()) {
          s.close(); //stop the current session associated with this thread
        }
      }
    } catch (Exception e) {
      LOG.warn("[" + dsKey + "] Error when trying to rollback transaction.", e);
    }
  }

  /**
   * Executes the work in the context of a transaction.
   */
  public void executeInTransaction(Work w) {
    // The rollback in finally undoes the work when execute or commit throws, and after a
    // successful commit only closes the session.
    beginTransaction();
    try {
      w.execute();
      commitTransaction();
    } finally {
      rollbackTransaction();
    }
  }

  public void workInTransaction(org.hibernate.jdbc.Work work) {
    // Runs the JDBC work on the current session's connection inside its own begin/commit/rollback
    // cycle.
    executeInTransaction(() -> doWork(work));
  }

  /**
   * Builds the data source if needed, then checks the connection with a JDBC-level query and
   * returns the database metadata it read.
   */
  public synchronized DataSourceMetadata initialize() throws DataSourceConnectionException, SQLException {
    getSessionFactory(); //creates EntityManagerFactory, executes schema check/migrations and builds search index if enabled.

    ValidateConnectionWork w = new ValidateConnectionWork();
    beginTransaction();
    try {
      // The work records a failure instead of throwing, so the transaction is committed first and
      // the recorded exception is thrown afterwards.
      doWork(w);
      commitTransaction();
      if (w.getException() != null) {
        throw w.getException();
      }
      return w.getDataSourceMetadata();

    } finally {
      // Closes the session used for the check whether or not validation succeeded.
      rollbackTransaction();
    }
  }

  private void closeSearchIndexSyncTimer() {
    if (searchIndexSyncTimer != null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Cancelling search index sync timer...");
      }
      // Cancelling stops further scheduled syncs; a sync already running is allowed to finish by
      // Timer.cancel.
      searchIndexSyncTimer.cancel();
      searchIndexSyncTimer = null;
    }
  }

  private void closeSearchEngine() {
    if (searchEngine != null) {
      try {
        if (LOG.isInfoEnabled()) {
          LOG.info("[" + dsKey + "] Closing search engine...");
        }
        searchEngine.close();
        searchEngine = null;

      } catch (Exception e) {
        // The message still names the engine because the field is cleared only after a successful
        // close.
        throw new IllegalStateException("[" + dsKey + "] Error closing search engine: " + searchEngine, e);
      }
    }
  }

  /**
   * Tears down in reverse creation order: sync timer, synchronizer and search engine first, then
   * the active transaction, then the factory; search resources are released even when the factory
   * was never built.
   */
  public synchronized void close() {
    //make sure the resources are cleaned in the opposite order they are created in!

    closeSearchIndexSyncTimer();
    searchIndexSynchronizer = null;
    closeSearchEngine();

    if (jpaEntityManagerFactory == null) {
      //do nothing - the data source is not initialized or not functioning
      return;
    }

    final boolean infoEnabled = LOG.isInfoEnabled();
    if (infoEnabled) {
      LOG.info("[" + dsKey + "] Checking for active transactions...");
    }
    // Rolls back and closes only the calling thread's session; sessions bound to other threads are
    // not visited.
    rollbackTransaction();

    try {
      if (infoEnabled) {
        LOG.info("[" + dsKey + "] Closing JPA EntityManagerFactory...");
      }
      jpaEntityManagerFactory.close();

    } catch (ConcurrentModificationException e) {
      LOG.error("HHH-6746 error while trying to close the EntityManagerFactory.", e);
    }

    //release all references
    jpaEntityManagerFactory = null;
    jpaCfg = null;
    indexingListener = null;

    if (infoEnabled) {
      LOG.info("[" + dsKey + "] Closed successfully.");
    }
  }

  /**
   * Drops the schema through the changelog migrator when a changelog is configured, otherwise
   * through Hibernate's schema tools; entity-driven errors are collected and thrown together as
   * one IllegalStateException.
   */
  public synchronized void dropSchema() {
    if (jpaEntityManagerFactory != null) {
      close(); //make sure to disconnect before attempting to drop a schema
    }

    if (changelogFilePath != null) {
      SchemaMigrator sm = null;
      try {
        sm = createSchemaMigrator();
        sm.dropSchema();

      } finally {
        if (sm != null) {
          // Closing the migrator in finally releases its resources even when the drop fails.
          sm.close();
        }
      }

    } else { //schema is Hibernate ORM entity-driven
      // Builds a fresh configuration so the drop uses the current settings rather than the cached
      // one.
      SchemaManager smgr = getSchemaManager();
      SchemaManager.SchemaModificationErrors sme = smgr.dropSchemaQuiet();
      if (sme.hasErrors()) {
        throw new IllegalStateException("[" + dsKey + "] Errors during schema drop: " + sme.toString());
      }
    }
  }

  /**
   * Drops, recreates and reinitializes the schema; the explicit create below runs only for
   * entity-driven schemas whose option would not create tables during initialize().
   */
  public synchronized void dropCreateSchema() throws DataSourceConnectionException, SQLException {
    dropSchema();

    //with a changelog, or with the CREATE / CREATE_DROP options, the schema is created during initialize()
    if (changelogFilePath == null &&
                    schemaHandlingOption != SchemaHandlingOption.CREATE &&
                    schemaHandlingOption != SchemaHandlingOption.CREATE_DROP) {
      SchemaManager smgr = getSchemaManager();
      SchemaManager.SchemaModificationErrors sme = smgr.createSchemaQuiet();
      if (sme.hasErrors()) {
        throw new IllegalStateException("[" + dsKey + "] Errors during schema create: " + sme.toString());
      }
    }

    // Rebuilds the factory after close() in dropSchema, which also reruns migrations and search
    // index setup.
    initialize(); //create EntityManagerFactory, execute actual query for testing and the search index synchronization
  }

  /**
   * Returns the schema create DDL for the connected database.
   */
  public String getSchema() {
    // Uses a new configuration each time, so the DDL reflects the current entity set and settings.
    return getSchemaManager().getSchemaCreateDdl();
  }

  public String getDialectClassName() {
    // Building settings opens a connection provider that this method only needs for the dialect,
    // so it is closed at once; the cached configuration is used here.
    Settings settings = HbConfigurationHelper.buildSettings(getEjb3Configuration());
    settings.getConnectionProvider().close();
    return settings.getDialect().getClass().getName();
  }

  public SchemaManager getSchemaManager() {
    // Each call creates a new manager over a fresh configuration, independent of the cached one
    // and of the factory.
    return new SchemaManagerHbImpl(createNewConfig());
  }

  public SchemaMigrator createSchemaMigrator() {
    //this method does not synchronize access to changelogFilePath; the calling method is expected to do so
    if (changelogFilePath == null) {
      throw new IllegalStateException("[" + dsKey + "] The changelog file path is not configured.");
    }
    // The migrator gets its own connection provider built from a fresh configuration, not the
    // factory's connections.
    return new SchemaMigrator(getConnectionProvider(), changelogFilePath);
  }

  /**
   * The caller is responsible for closing the returned connection provider.
   */
  ConnectionProvider getConnectionProvider() {
    // Each call creates a new provider from a fresh configuration.
    Settings settings = HbConfigurationHelper.buildSettings(createNewConfig());
    return settings.getConnectionProvider();
  }

  protected void doWork(org.hibernate.jdbc.Work work) {
    // Runs the JDBC work on the current thread's session, building the factory on first use; it
    // does not start a transaction.
    sp.getSession().doWork(work);
  }

  void flush() {
    sp.getSession().flush();
  }

  Transaction getTransaction() {
    return sp.getSession().getTransaction();
  }

  /**
   * Returns the configuration cached since the last close(), creating it on the first call.
   */
  synchronized Ejb3Configuration getEjb3Configuration() {
    if (jpaCfg != null) {
      return jpaCfg;
    }
    jpaCfg = createNewEjb3Config();
    return jpaCfg;
  }

  synchronized SessionFactory getSessionFactory() {
    // The cast holds because the factory is always built by HbConfigurationHelper from a Hibernate
    // configuration here.
    return ((HibernateEntityManagerFactory) getEntityManagerFactory()).getSessionFactory();
  }

  /**
   * Builds the factory on first use and then checks the schema and the search index; later calls
   * return the cached factory until close().
   */
  public synchronized EntityManagerFactory getEntityManagerFactory() {
    if (jpaEntityManagerFactory != null) {
      return jpaEntityManagerFactory;
    }

    try {
      // The factory is built before ensureSchema so that hbm2ddl handling configured in the
      // configuration runs before any changelog migration and validation.
      jpaEntityManagerFactory = HbConfigurationHelper.buildEntityManagerFactory(getEjb3Configuration());
      ensureSchema();
      ensureSearchIndex();
      //the field is assigned before ensureSchema() and ensureSearchIndex()
      //so that nested calls to getEntityManagerFactory() return it
      return jpaEntityManagerFactory;
    } catch (RuntimeException e) {
      if (jpaEntityManagerFactory != null) {
        close();
      }
      handleConnectionErrors(e);
      throw e;
    }
  }

  //this method should be called from getEntityManagerFactory() after the creation of a new EntityManagerFactory
  private synchronized void ensureSchema() {
    // Entity-driven schemas are handled by hbm2ddl while the factory is built, so there is nothing
    // to migrate or validate here.
    if (changelogFilePath == null) {
      return; //the schema is ORM entity-driven
    }

    SchemaMigrator sm = null;
    try {
      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Checking schema and migrating if necessary (" + changelogFilePath + ")...");
      }
      sm = createSchemaMigrator();
      if (LOG.isDebugEnabled()) {
        LOG.debug("[" + dsKey + "] Num un-run changesets: " + sm.getNumUnrunChangesets());
      }
      // Applies all changesets not yet run; any failure, including opening the connection, aborts
      // initialization with an IllegalStateException.
      sm.migrate();
      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Schema check/migration completed successfully.");
      }

    } catch (Exception e) {
      throw new IllegalStateException("[" + dsKey + "] Error during schema migration.", e);

    } finally {
      if (sm != null) {
        sm.close();
      }
    }


    try {
      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Verifying that entity mappings match the schema...");
      }

      // Validation uses a fresh configuration against the migrated schema, so entity mappings that
      // disagree with the changelog fail startup.
      SchemaManager smgr = getSchemaManager();
      smgr.validateSchema();

      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Mappings and schema validated successfully.");
      }

    } catch (Exception e) {
      throw new IllegalStateException("[" + dsKey + "] The schema is invalid.", e);
    }
  }

  //this method should be called from getEntityManagerFactory() after the creation of a new EntityManagerFactory
  private synchronized void ensureSearchIndex() {
    // With search disabled no synchronizer, engine or timer is created.
    if (searchConfig == null || searchConfig.getSearchIndexDirectoryPath() == null) {
      return;
    }

    long searchIndexSyncPeriodMs = searchConfig.getSyncPeriodMs();
    // For example, with syncOnInitialize false and a 60000 ms period, no sync runs now and the
    // first one is scheduled 60 seconds later; with a zero or negative period and no initial sync,
    // nothing is created.
    if (searchConfig.isSyncOnInitialize() || (searchIndexSyncPeriodMs > 0)) {
      SearchIndexSynchronizer synchronizer = getSearchIndexSynchronizer();

      if (searchConfig.isSyncOnInitialize()) {
        try {
          if (LOG.isInfoEnabled()) {
            LOG.info("[" + dsKey + "] Synchronizing the search index with the database data...");
          }

          // The initial sync runs on the calling thread while the manager's lock is held, so
          // initialize() returns only after the index matches the database.
          IndexUpdateStats stats = synchronizer.sync();
          if (LOG.isInfoEnabled()) {
            LOG.info("[" + dsKey + "] Search index synchronized successfully: " + stats);
          }

        } catch (Exception e) {
          throw new IllegalStateException("[" + dsKey + "] Could not synchronize the search index with the database data.", e);
        }
      }

      if (searchIndexSyncPeriodMs > 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("[" + dsKey + "] Scheduling the search index sync to be executed in " + searchIndexSyncPeriodMs + "ms.");
        }
        // A non-daemon timer thread keeps the JVM alive until close() cancels it.
        searchIndexSyncTimer = new Timer(false);

        //run the first synchronization one period after the timer is started
        TimerTask searchIndexSyncTask = new SearchIndexSyncTimerTask(dsKey, synchronizer,
                searchIndexSyncTimer,
                searchIndexSyncPeriodMs,
                searchConfig.getDeletionsSyncFrequency());
        // A one-shot schedule; the task receives the timer, the period and the deletions sync
        // frequency.
        searchIndexSyncTimer.schedule(searchIndexSyncTask, searchIndexSyncPeriodMs);
      }
    }
  }

  private Configuration createNewConfig() {
    // Builds a new Hibernate configuration with the same properties and listeners but without
    // caching it.
    return createNewEjb3Config().getHibernateConfiguration();
  }

  private Ejb3Configuration createNewEjb3Config() {
    Ejb3Configuration config = new Ejb3Configuration();
    // Loads the Hibernate properties registered for this data source key; the lines below override
    // the session context and hbm2ddl settings.
    config.addProperties(DataSourceConfigHelper.getHibernatePropertiesForDataSource(dsKey));

    // Thread-bound sessions are what let getCurrentSession return the same session to the
    // transaction methods and DAOs on one thread.
    config.setProperty("hibernate.current_session_context_class", "thread");

    //manually set the hbm2ddl to none if the changelog is configured
    if (changelogFilePath != null) {
      // With a changelog the migrator owns the schema, so Hibernate must not create, update or
      // drop anything.
      config.setProperty("hibernate.hbm2ddl.auto", SchemaHandlingOption.NONE.getHbm2DdlConfigValue());
    } else {
      config.setProperty("hibernate.hbm2ddl.auto", schemaHandlingOption.getHbm2DdlConfigValue());
    }

    for (Class<?> entityClass : entityClasses) {
      config.addAnnotatedClass(entityClass);
    }
    // Listeners are added after the entity classes, and on every new configuration, including the
    // throwaway ones used for schema tools.
    configureListeners(config);

    return config;
  }

  /**
   * Appends the shared indexing and change tracking listeners after any listeners already set, so
   * existing event handling is kept.
   */
  private void configureListeners(Ejb3Configuration cfg) {
    //register change tracking and full-text indexing event listeners
    EventListeners el = cfg.getEventListeners();

    //only register search listeners if search is enabled
    if (searchConfig != null && searchConfig.getSearchIndexDirectoryPath() != null) {
      // One listener instance handles all six insert, update, delete and collection events, so
      // index updates for a session stay in one place.
      IndexingHibernateEventListener indexingListener = getIndexingListener();
      el.setPostInsertEventListeners(add(el.getPostInsertEventListeners(), indexingListener));
      el.setPostUpdateEventListeners(add(el.getPostUpdateEventListeners(), indexingListener));
      el.setPostDeleteEventListeners(add(el.getPostDeleteEventListeners(), indexingListener));
      el.setPostCollectionRecreateEventListeners(add(el.getPostCollectionRecreateEventListeners(), indexingListener));
      el.setPostCollectionUpdateEventListeners(add(el.getPostCollectionUpdateEventListeners(), indexingListener));
      el.setPostCollectionRemoveEventListeners(add(el.getPostCollectionRemoveEventListeners(), indexingListener));
    }

    // Change tracking is registered whether or not search is enabled, even when no entity is
    // tracked.
    ChangeTrackingHibernateEventListener ctl = getChangeTrackingListener();
    el.setSaveEventListeners(add(el.getSaveEventListeners(), ctl));
    el.setUpdateEventListeners(add(el.getUpdateEventListeners(), ctl));
    el.setSaveOrUpdateEventListeners(add(el.getSaveOrUpdateEventListeners(), ctl));
    el.setSaveOrUpdateCopyEventListeners(add(el.getSaveOrUpdateCopyEventListeners(), ctl));
    el.setMergeEventListeners(add(el.getMergeEventListeners(), ctl));
    el.setDeleteEventListeners(add(el.getDeleteEventListeners(), ctl));
  }

  @SuppressWarnings("unchecked")
  private <T> T[] add(T[] array, T toAdd) {
    // ArrayUtils.add returns a new array one element longer with the listener at the end; a null
    // array yields a one-element array.
    return (T[]) ArrayUtils.add(array, toAdd);
  }

  //this method must be synchronized because it is checking for a field being null and assigning a value if it is null
  private synchronized IndexingHibernateEventListener getIndexingListener() {
    // Stores class names, not classes, for the listener; the listener reaches the search engine
    // only through the provider, so the engine is not built here.
    if (indexingListener == null) {
      Set<String> indexedEntityClassNames = new HashSet<String>();
      for (Class<?> clazz : indexedEntityClasses) {
        indexedEntityClassNames.add(clazz.getName());
      }

      indexingListener = new IndexingHibernateEventListener(sep, indexedEntityClassNames);
    }
    return indexingListener;
  }

  //this method must be synchronized because it is checking for a field being null and assigning a value if it is null
  @VisibleForTesting
  public synchronized ChangeTrackingHibernateEventListener getChangeTrackingListener() {
    if (changeTrackingListener == null) {
      Set<String> trackedEntityClassNames = new HashSet<String>();
      for (Class<?> clazz : trackedEntityClasses) {
        trackedEntityClassNames.add(clazz.getName());
      }

      changeTrackingListener = new ChangeTrackingHibernateEventListener(trackedEntityClassNames);
    }
    return changeTrackingListener;
  }

  /**
   * Returns null when search is disabled; otherwise creates and initializes the Lucene engine once
   * and caches it until close().
   */
  public synchronized SearchEngine getSearchEngine() {
    if (searchConfig == null || searchConfig.getSearchIndexDirectoryPath() == null) {
      return null; //search is not enabled so none is created
    }

    if (searchEngine == null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Initializing search engine (" + searchConfig + ")...");
      }

      //the search engine is initialized with the webapp classloader as the context classloader when one is available

      Callable<Void> callable = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          //IMPORTANT: if analyzer implementation is changed be sure to check that it is compatible with the Lucene format in use, i.e. the value of
          //DataConfiguration.LUCENE_VERSION
          Analyzer luceneAnalyzer = new AppianAnalyzer();
          // The field is assigned before initialize, so a failing initialize leaves an engine that
          // the catch block below closes.
          searchEngine = new SearchEngineLuceneImpl(
            searchConfig.getSearchIndexDirectoryPath(),
            DataConfiguration.LUCENE_VERSION,
            luceneAnalyzer,
            searchConfig.isUnlockSearchIndexWhenUnused(),
            indexedEntityMds,
            indexedClassToLuceneBridge
          );
          // Initializes the index for the entity names taken from the bridges' metadata.
          searchEngine.initialize(EntityMetadata.getEntityNames(indexedEntityMds));
          return null;
        }
      };

      // When no web application class loader is known, the engine is built directly on the calling
      // thread's context class loader.
      ClassLoader webAppClassLoader = ConfigurationLoader.getWebAppClassLoader();
      try {
        if( webAppClassLoader == null ) {
          callable.call();
        } else {
          ContextClassLoaderSwitcher.runInContext(webAppClassLoader, callable);
        }
      } catch (Exception e) {
        //to prevent any potential leaks
        if (searchEngine != null) {
          try {
            searchEngine.close();
            searchEngine = null;
          } catch (Exception e2) {
            LOG.debug("Error closing search engine after initialization error.", e2);
          }
        }
        throw new IllegalStateException("[" + dsKey + "] Could not initialize search engine.", e);
      }

      if (LOG.isInfoEnabled()) {
        LOG.info("[" + dsKey + "] Search engine initialized successfully: " + searchEngine);
      }
    }

    return searchEngine;
  }

  /**
   * Returns null when search is disabled; otherwise builds one synchronizer over the shared engine
   * and this manager's session provider and caches it until close().
   */
  public synchronized SearchIndexSynchronizer getSearchIndexSynchronizer() {
    if (searchConfig == null || searchConfig.getSearchIndexDirectoryPath() == null) {
      return null; //search is not enabled so none is created
    }

    if (searchIndexSynchronizer == null) {
      // Builds the engine first if needed, so a search engine failure surfaces here.
      SearchEngine searchEngine = getSearchEngine();

      //the synchronizer accesses the data with the administrator security context
      SecurityContextProvider adminScp = new SecurityContextProviderServiceContextImpl(ServiceLocator.getAdministratorServiceContext());

      SyncConfig syncConfig = new SyncConfig(
        searchConfig.getOffsetFromLastSyncMs(),
        searchConfig.getOffsetFromSyncStartMs(),
        searchConfig.getBatchSizeForLoadingObjectsFromDb(),
        true,
        searchConfig.getBatchSizeForLoadingIdsFromSearchIdx()
      );
      searchIndexSynchronizer = new SearchIndexSynchronizerHbImpl(
        indexedEntityMds,
        searchConfig.getSearchIndexDirectoryPath(),
        searchEngine,
        sp,
        this,
        adminScp,
        syncConfig
      );
    }

    return searchIndexSynchronizer;
  }

  private class SearchEngineProviderImpl implements SearchEngineProvider {
    /**
     * Defers to the synchronized getSearchEngine on every call, so callers see null while search
     * is disabled and the engine is built on first use.
     */
    public SearchEngine get() {
      return getSearchEngine();
    }
  }

  private class HbSessionProviderImpl implements HbSessionProvider {
    /**
     * Each call goes through getSessionFactory, which builds the factory if it has not been built
     * yet.
     */
    public Session getSession() {
      return getSessionFactory().getCurrentSession();
    }
  }

  /**
   * Throws DataSourceConnectionException for connection failures and returns normally for anything
   * else, so callers rethrow the original exception afterwards.
   */
  private void handleConnectionErrors (Throwable t) {
    // Unwraps one level of PersistenceException so the Hibernate cause underneath is checked; the
    // exception thrown still wraps the original throwable.
    Throwable e = ((t instanceof PersistenceException) && t.getCause() != null) ? t.getCause() : t;
    String msg = e.getMessage();
    // Three cases count as connection failures: a JDBCConnectionException, a GenericJDBCException
    // whose message is exactly "Cannot open connection", and a HibernateException carrying the
    // helper's own cannot-connect message.
    if (e instanceof JDBCConnectionException ||
      (e instanceof GenericJDBCException && "Cannot open connection".equals(msg)) ||
      (e instanceof HibernateException && HbConfigurationHelper.APPIAN_MSG_WHEN_CANNOT_CONNECT.equals(msg))) {
      //connection failures are reported as a DataSourceConnectionException
      if (errorCodeWhenCannotConnect != null) {
        throw new DataSourceConnectionException(dsKey, t, errorCodeWhenCannotConnect);

      } else {
        throw new DataSourceConnectionException(dsKey, t);
      }
    }
  }

  @VisibleForTesting
  IndexingHibernateEventListener getSearchIncrementalUpdateListener() {
    // Returns null until search is enabled and a configuration has been built, and again after
    // close().
    return indexingListener;
  }

  @VisibleForTesting
  IndexingHibernateEventListener.IndexingProcess getSearchIncrementalUpdateCurrentProcess() {
    // Looks up the indexing work pending for the current thread's session; it needs the indexing
    // listener to exist.
    return indexingListener.getIndexingProcessIfPresent((EventSource) sp.getSession());
  }

  @Override
  public String toString() {
    // The configuration and factory fields print as null until first built and again after
    // close().
    return getClass().getSimpleName() +
            "[dsKey=" + dsKey +
            ", hbCfg=" + jpaCfg +
            ", hbSf=" + jpaEntityManagerFactory + "]";
  }
}
