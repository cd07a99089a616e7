package com.torneno.rdbms.config;

import com.torneno.cache.sail.db.StatefulSailCacheDao;
import com.torneno.cache.sail.db.StatefulSailCacheDaoHbImpl;
import com.torneno.cache.sail.db.StatefulSailCacheEntry;
import com.torneno.common.config.AbstractConfiguration;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.config.ConfigurationLoader;
import com.torneno.common.config.persistence.Config;
import com.torneno.common.config.persistence.ConfigDao;
import com.torneno.common.config.persistence.ConfigDaoJpaImpl;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.embedded.EmbeddedSailStyle;
import com.torneno.embedded.EmbeddedSailTheme;
import com.torneno.embedded.backend.EmbeddedSailDaoHbImpl;
import com.torneno.embedded.backend.EmbeddedSailThemeDao;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.backend.QuickAppDao;
import com.torneno.object.quickapps.backend.QuickAppDaoHbImpl;
import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.object.quickapps.backend.QuickAppFieldConfig;
import com.torneno.object.test.PersistedTestData;
import com.torneno.object.test.PersistedTestDataDao;
import com.torneno.object.test.PersistedTestDataDaoJpaImpl;
import com.torneno.object.test.runtime.PersistedTestResult;
import com.torneno.object.test.runtime.PersistedTestResultDao;
import com.torneno.object.test.runtime.PersistedTestResultDaoJpaImpl;
import com.torneno.object.test.runtime.QueuedTestCase;
import com.torneno.object.test.runtime.QueuedTestCaseDao;
import com.torneno.object.test.runtime.QueuedTestCaseDaoHbImpl;
import com.torneno.object.test.runtime.TestJob;
import com.torneno.object.test.runtime.TestJobDao;
import com.torneno.object.test.runtime.TestJobDaoJpaImpl;
import com.torneno.object.test.runtime.TestJobSource;
import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.datasource.DataSourceDao;
import com.torneno.rdbms.datasource.DataSourceDaoHbImpl;
import com.torneno.rdbms.datasource.DataSourceInfo;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.hb.DataSourceConfigHelper;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.RdbmsTimingService;
import com.torneno.rdbms.hb.track.EntityMod;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadata;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDao;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDaoHbImpl;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.persistence.jpa.RecordTypeDaoJpaImpl;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.rememberme.RememberMeToken;
import com.torneno.security.auth.rememberme.RememberMeTokenDao;
import com.torneno.security.auth.rememberme.RememberMeTokenDaoHbImpl;
import com.torneno.security.external.ExternalSystem;
import com.torneno.security.external.SecuredAttribute;
import com.torneno.security.external.SystemSecuredValue;
import com.torneno.security.external.UserSecuredValue;
import com.torneno.security.external.service.impl.ExternalSystemDao;
import com.torneno.security.external.service.impl.ExternalSystemDaoJpaImpl;
import com.torneno.security.external.service.impl.SystemSecuredValueDao;
import com.torneno.security.external.service.impl.SystemSecuredValueDaoJpaImpl;
import com.torneno.security.external.service.impl.UserSecuredValueDao;
import com.torneno.security.external.service.impl.UserSecuredValueDaoJpaImpl;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateDataDao;
import com.torneno.security.ssl.CertificateDataDaoImpl;
import com.torneno.security.user.FollowerCfg;
import com.torneno.security.user.Group;
import com.torneno.security.user.GroupLandingPage;
import com.torneno.security.user.RecordFollowerCfg;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.FollowerCfgDao;
import com.torneno.security.user.persistence.GroupDao;
import com.torneno.security.user.persistence.GroupLandingPageDao;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.security.user.persistence.hb.FollowerCfgDaoHbImpl;
import com.torneno.security.user.persistence.hb.GroupDaoHbImpl;
import com.torneno.security.user.persistence.hb.GroupLandingPageDaoHbImpl;
import com.torneno.security.user.persistence.hb.RecordFollowerCfgDaoHbImpl;
import com.torneno.security.user.persistence.hb.UserDaoHbImpl;
import com.torneno.sites.SitePage;
import com.torneno.sites.SiteTemplate;
import com.torneno.sites.backend.SiteDao;
import com.torneno.sites.backend.SiteDaoHbImpl;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.tempo.rdbms.Comment;
import com.torneno.tempo.rdbms.CommentDao;
import com.torneno.tempo.rdbms.CommentDaoHbImpl;
import com.torneno.tempo.rdbms.EventFeedEntry;
import com.torneno.tempo.rdbms.Feed;
import com.torneno.tempo.rdbms.FeedDao;
import com.torneno.tempo.rdbms.FeedDaoHbImpl;
import com.torneno.tempo.rdbms.FeedEntryDao;
import com.torneno.tempo.rdbms.FeedEntryDaoHbImpl;
import com.torneno.tempo.rdbms.FeedEntryFavorite;
import com.torneno.tempo.rdbms.FeedEntryFavoriteDao;
import com.torneno.tempo.rdbms.FeedEntryFavoriteDaoHbImpl;
import com.torneno.tempo.rdbms.FeedEntryLinkedObject;
import com.torneno.tempo.rdbms.FeedSubscription;
import com.torneno.tempo.rdbms.FeedSubscriptionDao;
import com.torneno.tempo.rdbms.FeedSubscriptionDaoHbImpl;
import com.torneno.type.model.DatatypeModel;
import com.torneno.type.model.DatatypeModelDao;
import com.torneno.type.model.DatatypeModelDaoHbImpl;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.impl.UiContainerDao;
import com.torneno.uicontainer.service.impl.UiContainerDaoJpaImpl;
import com.torneno.webapi.WebApi;
import com.torneno.webapi.WebApiHistoricalVersion;
import com.torneno.webapi.dao.WebApiDao;
import com.torneno.webapi.dao.WebApiDaoJpa;
import com.torneno.webapi.dao.WebApiHistoricalVersionDao;
import com.torneno.webapi.dao.WebApiHistoricalVersionDaoJpa;
import com.atlassian.core.util.DateUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.util.Version;

public class DataConfiguration extends AbstractConfiguration {
  /**
   * Changelog applied to the primary data source only, and set when its manager is first created.
   */
  private static final String PRIMARY_DS_CHANGELOG_FILE_PATH = "appian/db/changelog/db-changelog-master.xml";
  private static final String BUNDLE_NAME = "conf.data";
  
  /**
   * The version of Lucene in use.
   */
  public static final Version LUCENE_VERSION = Version.LUCENE_CURRENT;
  
  // primary data source props
  private static final String PROP_APPIAN_DS_KEY = "APPIAN_DATA_SOURCE";
  /**
   * Yields "APPIAN_DATA_SOURCE.search.index", which overrides the default index directory.
   */
  private static final String PROP_PRIMARY_SEARCH_DIR = PROP_APPIAN_DS_KEY + ".search.index";
  private static final String PROP_CLOUD_PROVIDED_DS_KEY = "cloud.CLOUD_PROVIDED_DATA_SOURCE";
  private static final String PROP_SEARCH_IDX_SYNC_PERIOD = "search.sync.period";
  private static final String PROP_SEARCH_IDX_SYNC_ONINIT = "search.sync.onstartup";
  private static final String PROP_SEARCH_IDX_SYNC_OFFSET_MS = "search.sync.ts.offset";
  private static final String PROP_SYNC_DELETIONS_FREQUENCY = "search.sync.deletions.frequency";
  private static final String PROP_SEARCH_IDX_SYNC_UPDATES_BATCH = "search.sync.updates.batch";
  private static final String PROP_SEARCH_IDX_SYNC_DELETIONS_BATCH = "search.sync.deletions.batch";
  private static final String PROP_SEARCH_IDX_UNLOCK_WHEN_UNUSED = "internal.search.index.unlockWhenUnused";
  
  // internal properties to configure all data sources 
  private static final String PROP_DS_MIN_POOL_SIZE = "datasources.internal.MIN_POOL_SIZE";
  private static final String PROP_DS_MAX_POOL_SIZE = "datasources.internal.MAX_POOL_SIZE";
  private static final String PROP_DS_MAX_IDLE_POOL_SIZE = "datasources.internal.MAX_IDLE_POOL_SIZE";
  private static final String PROP_DS_MAX_WAIT_MS = "datasources.internal.MAX_WAIT_MS";
  private static final String PROP_DS_TRANSACTION_ISOLATION_LEVEL = "datasources.internal.TRANSACTION_ISOLATION_LEVEL";
  
  // list of app server data source keys
  static final String PROP_DS_KEYS = "datasources";

  private static final String PROP_DATA_STORE_CACHE_OLD_VERSIONS_TIMEOUT_DURATION = "internal.dataStore.cache.oldVersions.timeout.duration";

  /** Maximum length of a sql name */
  private static final String PROP_SQL_NAME_MAX_LENGTH = "sql.name.maxlength";

  /** Namespace URI for types defined in the type designer */
  private static final String PROP_TYPE_DESIGNER_NS_URI = "type.designer.namespace";

  /** use EcoreTypeValueDataConverter instead of deprecated hibernate EcoreTypeValueType */
  private static final String PROP_USE_DIRECT_ECORE_TV_CONVERTER = "datastores.internal.USE_DIRECT_ECORE_TV_CONVERTER";


  // -----------------------------
  // -------- defaults -----------
  // -----------------------------
  private static final int DEFAULT_SQL_NAME_MAX_LENGTH = 30;
  private static final int MIN_POOL_SIZE_DEFAULT = 5;
  private static final int MAX_POOL_SIZE_DEFAULT = 100;
  private static final int MAX_IDLE_SIZE_DEFAULT = 100;
  /**
   * 30000 ms, i.e. 30 seconds, is the default wait for a pooled connection.
   */
  private static final int MAX_WAIT_MS_DEFAULT = 30000;
  
  /**
   * RDBMS entity classes managed by the primary data source
   */
  private static final Set<Class<?>> ENTITY_CLASSES = new LinkedHashSet<Class<?>>();
  
  static {
    // A linked set keeps the listed order and drops duplicates. A class persisted by the primary
    // data source must be listed here for the manager to handle it.
    ENTITY_CLASSES.addAll(Arrays.asList(new Class<?>[] {
        Config.class,
        DatatypeModel.class,
        User.class,
        RememberMeToken.class,
        ExternalSystem.class,
        SecuredAttribute.class,
        SystemSecuredValue.class,
        UserSecuredValue.class,
        Group.class,
        GroupLandingPage.class,
        RoleMapEntry.class,
        Role.class,
        Feed.class,
        FeedSubscription.class,
        EventFeedEntry.class,
        Comment.class,
        FeedEntryFavorite.class,
        FeedEntryLinkedObject.class,
        TypedValueFilter.class,
        RecordType.class,
        FieldCfg.class,
        FacetOptionCfg.class,
        DetailViewCfg.class,
        FollowerCfg.class,
        RecordFollowerCfg.class,
        SortInfo.class,
        RelatedActionCfg.class,
        UiContainer.class,
        WebApi.class,
        WebApiHistoricalVersion.class,
        RdbmsTxnMetadata.class,
        EntityMod.class,
        StatefulSailCacheEntry.class,
        CertificateData.class,
        SiteTemplate.class,
        SitePage.class,
        PersistedTestData.class,
        EmbeddedSailTheme.class,
        EmbeddedSailStyle.class,
        TestJob.class,
        PersistedTestResult.class,
        QueuedTestCase.class,
        DataSourceInfo.class,
        TestJobSource.class,
        QuickApp.class,
        QuickAppField.class,
        QuickAppFieldConfig.class
    }));
  }
  
  /**
   * Insertion order is kept, so the DAO interfaces reach the data source manager in the order
   * listed; each interface maps to the implementation class to use for it.
   */
  private static final Map<Class<?>, Class<?>> DAO_MAPPINGS = new LinkedHashMap<Class<?>, Class<?>>();
  
  static {
    DAO_MAPPINGS.put(ConfigDao.class, ConfigDaoJpaImpl.class);
    DAO_MAPPINGS.put(DatatypeModelDao.class, DatatypeModelDaoHbImpl.class);
    DAO_MAPPINGS.put(UserDao.class, UserDaoHbImpl.class);
    DAO_MAPPINGS.put(RememberMeTokenDao.class, RememberMeTokenDaoHbImpl.class);
    DAO_MAPPINGS.put(ExternalSystemDao.class, ExternalSystemDaoJpaImpl.class);
    DAO_MAPPINGS.put(SystemSecuredValueDao.class, SystemSecuredValueDaoJpaImpl.class);
    DAO_MAPPINGS.put(UserSecuredValueDao.class, UserSecuredValueDaoJpaImpl.class);
    DAO_MAPPINGS.put(GroupDao.class, GroupDaoHbImpl.class);
    DAO_MAPPINGS.put(GroupLandingPageDao.class, GroupLandingPageDaoHbImpl.class);
    DAO_MAPPINGS.put(FeedDao.class, FeedDaoHbImpl.class);
    DAO_MAPPINGS.put(FeedSubscriptionDao.class, FeedSubscriptionDaoHbImpl.class);
    DAO_MAPPINGS.put(FeedEntryDao.class, FeedEntryDaoHbImpl.class);
    DAO_MAPPINGS.put(CommentDao.class, CommentDaoHbImpl.class);
    DAO_MAPPINGS.put(FeedEntryFavoriteDao.class, FeedEntryFavoriteDaoHbImpl.class);
    DAO_MAPPINGS.put(RecordTypeDao.class, RecordTypeDaoJpaImpl.class);
    DAO_MAPPINGS.put(UiContainerDao.class, UiContainerDaoJpaImpl.class);
    DAO_MAPPINGS.put(WebApiDao.class, WebApiDaoJpa.class);
    DAO_MAPPINGS.put(WebApiHistoricalVersionDao.class, WebApiHistoricalVersionDaoJpa.class);
    DAO_MAPPINGS.put(FollowerCfgDao.class, FollowerCfgDaoHbImpl.class);
    DAO_MAPPINGS.put(RecordFollowerCfgDao.class, RecordFollowerCfgDaoHbImpl.class);
    DAO_MAPPINGS.put(RdbmsTxnMetadataDao.class, RdbmsTxnMetadataDaoHbImpl.class);
    DAO_MAPPINGS.put(StatefulSailCacheDao.class, StatefulSailCacheDaoHbImpl.class);
    DAO_MAPPINGS.put(CertificateDataDao.class, CertificateDataDaoImpl.class);
    DAO_MAPPINGS.put(SiteDao.class, SiteDaoHbImpl.class);
    DAO_MAPPINGS.put(PersistedTestDataDao.class, PersistedTestDataDaoJpaImpl.class);
    DAO_MAPPINGS.put(PersistedTestResultDao.class, PersistedTestResultDaoJpaImpl.class);
    DAO_MAPPINGS.put(QueuedTestCaseDao.class, QueuedTestCaseDaoHbImpl.class);
    DAO_MAPPINGS.put(TestJobDao.class, TestJobDaoJpaImpl.class);
    DAO_MAPPINGS.put(EmbeddedSailThemeDao.class, EmbeddedSailDaoHbImpl.class);
    DAO_MAPPINGS.put(DataSourceDao.class, DataSourceDaoHbImpl.class);
    DAO_MAPPINGS.put(QuickAppDao.class, QuickAppDaoHbImpl.class);
  }
  
  /** The primary data source key, this is typically not set */
  private String primaryDataSourceKey = null;
  
  /** The primary data source manager - lazy loaded */
  private DataSourceManager primaryDsMgr = null;

  private RdbmsTimingService rdbmsTimingService = null;
  
  /**
   * Constructs the configuration object
   */
  public DataConfiguration() {
    super(BUNDLE_NAME);
    this.rdbmsTimingService = new RdbmsTimingService();
  }
  
  /**
   * Constructor used for unit testing
   * @param conf Apache configuration object
   */
  @VisibleForTesting
  DataConfiguration(Configuration conf) {
    // This constructor skips creating the timing service, so getRdbmsTimingService returns null on
    // instances built this way.
    super(conf);
  }

  /**
   * This constructor configures the primary data source as an in-memory data source defined from the given
   * connection details.
   * 
   * @param primaryDsUrl The primary data source JDBC URL
   * @param primaryDsUser The primary data source user
   * @param primaryDsPw The primary data source password
   */
  public DataConfiguration(String primaryDsUrl, String primaryDsUser, String primaryDsPw) {
    // Runs the bundle constructor first so the timing service and property bundle exist; the
    // in-memory key then overrides whatever APPIAN_DATA_SOURCE holds in properties.
    this();
    this.primaryDataSourceKey = DataSourceConfigHelper.defineInMemoryDataSource(primaryDsUrl, primaryDsUser, primaryDsPw);
  }
  
  /**
   * Gets the data source key for the primary data source (blank if not configured)
   * @return The key for the primary data source as defined in properties (e.g. "APPIAN_DATA_SOURCE")
   */
  public String getPrimaryDataSourceKey () {
    // An explicitly defined key wins over the property; when neither is set this returns whatever
    // getString yields for a missing property.
    return primaryDataSourceKey != null ? primaryDataSourceKey : getString(PROP_APPIAN_DS_KEY);
  }
  
  /**
   * Determines if the primary data source is configured
   * @return Returns true if and only if the primary data source has a key
   */
  public boolean isPrimaryDataSourceConfigured() {
    // A key of only whitespace counts as not configured.
    return !StringUtils.isBlank(getPrimaryDataSourceKey());
  }

  /**
   * Gets the data source manager for the primary data source, if configured.
   * 
   * @return An instance of the {@link DataSourceManager} for the primary data source and a specific set of entity/dao classes.
   *         Only supports returning one instance of data source manager.
   * @throws PrimaryDataSourceNotConfiguredException If the primary data source has not been configured in the instance
   * 
   */
  public synchronized DataSourceManager getPrimaryDataSourceManager() {
    if (primaryDsMgr != null) {
      return primaryDsMgr;
    }

    // Checked only on the first call; once a manager exists, it is returned even if the key has
    // since become blank.
    if (!isPrimaryDataSourceConfigured()) {
      throw new PrimaryDataSourceNotConfiguredException();
    }

    // The manager is built once and cached; because the method is synchronized, concurrent callers
    // share one instance, and later changes to the key or search properties have no effect on it.
    primaryDsMgr = new DataSourceManagerHbImpl(getPrimaryDataSourceKey(), ENTITY_CLASSES, DAO_MAPPINGS, ErrorCode.RDBMS_PRIMARY_DATA_SOURCE_CONNECTION_ERROR);
    primaryDsMgr.setChangelogFilePath(PRIMARY_DS_CHANGELOG_FILE_PATH);
    primaryDsMgr.setSearchConfig(getPrimaryDataSourceSearchConfig());
    
    return primaryDsMgr;
  }
  
  public SearchConfig getPrimaryDataSourceSearchConfig() {
    // The same offset is passed for both offset arguments of SearchConfig, so they cannot be tuned
    // separately; it defaults to 10 seconds, i.e. 10000 ms.
    long syncOffsetMs = this.getLong(PROP_SEARCH_IDX_SYNC_OFFSET_MS, TimeUnit.SECONDS.toMillis(10));

    return new SearchConfig(getPrimaryDataSourceSearchIndexDirectory().getAbsolutePath(),
            isSyncOnInit(), getSyncPeriodMs(), getDeletionsSyncFrequency(),
                syncOffsetMs, syncOffsetMs,
            getInt(PROP_SEARCH_IDX_SYNC_UPDATES_BATCH, 1000), getInt(PROP_SEARCH_IDX_SYNC_DELETIONS_BATCH, 1000),
            isUnlockSearchIndexWhenUnused());
  }
  
  /**
   * Gets the search index directory for the primary data source
   * @return The search index directory (based on property {@link #PROP_PRIMARY_SEARCH_DIR} or default location)
   */
  private File getPrimaryDataSourceSearchIndexDirectory () {
    String searchIdxDirPath = getString(PROP_PRIMARY_SEARCH_DIR, null);
    
    // A blank or whitespace-only path is treated as unset and falls back to the default under the
    // suite base path.
    if (searchIdxDirPath != null && searchIdxDirPath.trim().length() > 0) {
      return new File(searchIdxDirPath);
    }

    SuiteConfiguration suite = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    File basePath = suite.getBasePath();
    // For example, a base path of /opt/app gives /opt/app/search-local/index-primary.
    return new File(basePath, "search-local/index-primary");
  }
  
  /**
   * Gets the default state of whether a sync will occur immediately after initialization.
   * @return True unless {@link #PROP_SEARCH_IDX_SYNC_ONINIT} is set to false by property, when we're not running in an
   *        app server we don't sync
   */
  private boolean isSyncOnInit () {
    // Outside an app server, startup sync is always off regardless of the property.
    if (isRunningInAppServer()) {
      return getBoolean(PROP_SEARCH_IDX_SYNC_ONINIT, true);
    }
    else {
      return false;
    }
  }
  
  /**
   * Gets the duration in between search index updates (deletes, updates, and new entries)
   * @return The sync period in milliseconds
   */
  private long getSyncPeriodMs () {
    if (isRunningInAppServer()) {
      // The property is read as a duration in seconds and returned in milliseconds; the default is
      // 10000 ms, i.e. 10 seconds.
      return getDuration(PROP_SEARCH_IDX_SYNC_PERIOD, DateUtils.Duration.SECOND, 10000l);
    }
    else {
      // Outside an app server the period is always 0.
      return 0;
    }
  }

  private int getDeletionsSyncFrequency() {
    return getInt(PROP_SYNC_DELETIONS_FREQUENCY, 30);
  }

  private boolean isUnlockSearchIndexWhenUnused () {
    return getBoolean(PROP_SEARCH_IDX_UNLOCK_WHEN_UNUSED, false);
  }
  
  /**
   * Determines whether we're running in an app server;
   * otherwise we're running from command line.
   * @return True if the web app class loader is available
   */
  private boolean isRunningInAppServer () {
    // A null web app class loader is taken to mean the code runs from the command line.
    return ConfigurationLoader.getWebAppClassLoader() != null;
  }
  
  /**
   * Gets the cloud provided data source key.
   * @return The key for the cloud provided data source as defined in properties
   */
  public String getCloudProvidedDataSourceKey () {
    return getString(PROP_CLOUD_PROVIDED_DS_KEY);
  }

  /**
   * Gets the keys for all the data sources as defined in the properties file
   * and within the instance (db).
   * @return The list of data source keys
   */
  public List<String> getDataSourceKeys () {
    // A linked set keeps property-defined keys first and drops names that also come back from the
    // service.
    Set<String> dataSourceKeys = Sets.newLinkedHashSet();

    dataSourceKeys.addAll(getAppServerDataSourceKeys());
    // This looks up a Spring bean, so it needs the application context to be available; toString
    // calls this too.
    DataSourceService dataSourceService = ApplicationContextHolder.getBean(DataSourceService.class);
    dataSourceKeys.addAll(dataSourceService.getAllNames());
    
    return Lists.newArrayList(dataSourceKeys);
  }

  /**
   * Gets the list of all data source keys for the primary and all secondary data sources.
   * @return The list of data source keys
   */
  public List<String> getAllDataSourceKeys () {
    // The primary key is not removed from the later keys, so it can appear twice if it is also
    // listed in the datasources property or returned by the service.
    List<String> all = new LinkedList<String>();
    
    String primary = getPrimaryDataSourceKey();
    
    // This guards only against null; a blank primary key is still added.
    if (primary != null) {
      all.add(primary);
    }
    
    all.addAll(getDataSourceKeys());
    
    return all;
  }

  /**
   * Gets the keys for all the data sources as defined in the properties file
   * @return The list of data source keys
   */
  public List<String> getAppServerDataSourceKeys () {
    // Returns an empty list when the datasources property is absent.
    return getList(PROP_DS_KEYS, Collections.<String>emptyList());
  }
  
  /**
   * Gets the minimum connection pool size for all connection pools
   * @return The minimum pool size
   */
  public int getDataSourceMinPoolSize () {
    return getInt(PROP_DS_MIN_POOL_SIZE, MIN_POOL_SIZE_DEFAULT);
  }
  
  /**
   * Gets the maximum connection pool size for all connection pools
   * @return The maximum pool size
   */
  public int getDataSourceMaxPoolSize () {
    return getInt(PROP_DS_MAX_POOL_SIZE, MAX_POOL_SIZE_DEFAULT);
  }

  /**
   * Gets the maximum idle pool size for all connection pools
   * @return The maximum idle pool size
   */
  public int getDataSourceMaxIdlePoolSize () {
    return getInt(PROP_DS_MAX_IDLE_POOL_SIZE, MAX_IDLE_SIZE_DEFAULT);
  }

  /**
   * Gets the maximum wait for connection to come available when exhausted
   * @return The max wait in ms
   */
  public int getDataSourceMaxWaitMs() {
    return getInt(PROP_DS_MAX_WAIT_MS, MAX_WAIT_MS_DEFAULT);
  }
  
  /**
   * Gets the transaction isolation level for all data sources
   * 0=NONE, 1=READ UNCOMMITTED, 2=READ COMMITTED, 4=REPEATABLE READ, 8=SERIALIZABLE
   * @return The isolation level preference
   */
  public int getTransactionIsolationLevel () {
    // defaults to READ COMMITTED on all data sources
    return getInt(PROP_DS_TRANSACTION_ISOLATION_LEVEL, Connection.TRANSACTION_READ_COMMITTED);
  }

  /**
   * Gets the duration (in milliseconds) that DataStore cache entries will be kept until we allow them to be flushed.
   * @return The duration in milliseconds to keep old versions cache
   */
  public long getDataStoreCacheOldVersionsTimeoutMs() {
    // The property is read in seconds; the default is 24 hours, i.e. 86400000 ms.
    return this.getDuration(PROP_DATA_STORE_CACHE_OLD_VERSIONS_TIMEOUT_DURATION, DateUtils.Duration.SECOND, TimeUnit.HOURS.toMillis(24));
  }

  /**
   * Whether or not we should create EcoreTypeValues using the EcoreTypeValueDataConverter.
   * @return true unless disabled by property
   */
  public boolean isUseDirectEcoreTvConverter() {
    return getBoolean(PROP_USE_DIRECT_ECORE_TV_CONVERTER, true);
  }

  /**
   * Use this path as the base folder for where any secondary data sources should read their config files from.
   * @return the configuration directory, empty if not set
   */
  public String getDataSourceConfigurationDirectory() {
    return getString("configurationDirectory", "");
  }

  /**
   * Get the maximum length of a sql name.
   * @return the maximum allowed length for the database name we are creating.
   */
  public int getSqlNameMaxLength() {
    return getInt(PROP_SQL_NAME_MAX_LENGTH, DEFAULT_SQL_NAME_MAX_LENGTH);
  }

  public String getTypeDesignerNamespace() {
    String prefix = getString(PROP_TYPE_DESIGNER_NS_URI);
    if (StringUtils.isBlank(prefix)) {
      SuiteConfiguration suite = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
      return suite.getScheme()+"://"+ suite.getServerAndPort() + "/"+ suite.getContextPath() + "/types/";
    } else {
      return prefix;
    }
  }

  public RdbmsTimingService getRdbmsTimingService() {
    return this.rdbmsTimingService;
  }

  @Override
  public String toString() {
    // This calls getDataSourceKeys, so building the string needs the DataSourceService bean to be
    // available.
    return this.getClass().getSimpleName() + "[primary=" + getPrimaryDataSourceKey() + ", datasources=" + getDataSourceKeys() + "]";
  }
}
