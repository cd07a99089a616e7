/*
 * Implements the data source service on a DAO and keeps two side effects in step with create,
 * update and delete: the named entry is evicted from the local cache, and an update message naming
 * the data source is published. Those three writes also log an audit entry after the DAO call.
 * Reads pass straight to the DAO. Every transactional method requires the current user in the
 * primary data source, and the write methods also require a system administrator.
 */
package com.torneno.rdbms.datasource;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Objects.requireNonNull;

import com.appian.logging.AppianLogger;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.hibernate.ObjectNotFoundException;
import org.springframework.transaction.annotation.Transactional;

public class DataSourceServiceInRdbms implements DataSourceService {
    private static final AppianLogger LOG = AppianLogger.getLogger(DataSourceServiceInRdbms.class);

    private SecurityContextProvider securityContextProvider;
    private DataSourceDao dataSourceDao;
    private DataSourceCache dataSourceCache;
    private DataSourceUpdateMessageSender dataSourceUpdateMessageSender;
    private DataSourceAuditLogger dataSourceAuditLogger;

    public DataSourceServiceInRdbms(DataSourceDao dataSourceDao, DataSourceCache dataSourceCache, SecurityContextProvider securityContextProvider,
            DataSourceUpdateMessageSender dataSourceUpdateMessageSender, DataSourceAuditLogger dataSourceAuditLogger) {
        this.dataSourceDao = requireNonNull(dataSourceDao);
        this.dataSourceCache = dataSourceCache;
        this.securityContextProvider = securityContextProvider;
        this.dataSourceUpdateMessageSender = dataSourceUpdateMessageSender;
        this.dataSourceAuditLogger = dataSourceAuditLogger;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @RequiresCurrentUserToBeSysAdmin
    public Long create(DataSourceInfo dataSourceInfo) {
        // The log line runs before checkNotNull, so a null argument logs "Creating null" and only
        // then throws NullPointerException.
        LOG.debug("Creating " + dataSourceInfo);
        checkNotNull(dataSourceInfo);
        Long id = dataSourceDao.create(dataSourceInfo);

        String name = dataSourceInfo.getName();
        // The cache and the update message are both keyed by name, so a newly created name is
        // evicted in case an entry is already cached under it.
        dataSourceCache.remove(name);
        removeDataStoreFromCache(name);
        dataSourceAuditLogger.logForCreate(dataSourceInfo);
        return id;
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public DataSourceInfo get(Long id) {
        checkNotNull(id);
        return dataSourceDao.get(id);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public Optional<DataSourceInfo> getByName(String name) {
        checkNotNull(name);
        // A null DAO result becomes an empty Optional here, while get and getByUuid return the
        // DAO's result unwrapped.
        return Optional.ofNullable(dataSourceDao.getByName(name));
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public DataSourceInfo getByUuid(String uuid) {
        checkNotNull(uuid);
        return dataSourceDao.getByUuid(uuid);
    }

    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public PropertiesSubset getColumnsByUuid(final Set<String> uuids, final PagingInfo pagingInfo, final List<String> propertyNames) {
        return dataSourceDao.getColumnsByUuid(uuids, pagingInfo, propertyNames);
    }

    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public PropertiesSubset getColumnsById(final Set<Long> ids, final PagingInfo pagingInfo, final List<String> propertyNames) {
        // Translates ids to UUIDs and then queries by UUID, so only UUIDs in the returned map's
        // values are queried and duplicates collapse in the set. For example, a map of {7 ->
        // "abc"} for ids {7, 9} queries columns for {"abc"} alone.
        final Collection<String> uuids = getUuidsFromIds(ids.toArray(new Long[ids.size()])).values();
        return getColumnsByUuid(new HashSet<>(uuids), pagingInfo, propertyNames);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public Map<String, Long> getIdsFromUuids(String[] uuids) {
        return dataSourceDao.getIdsFromUuids(uuids);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public Map<Long, String> getUuidsFromIds(Long[] ids) {
        return dataSourceDao.getUuidsFromIds(ids);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public List<DataSourceInfo> getAll() {
        return dataSourceDao.getAll();
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public List<String> getAllNames() {
        return dataSourceDao.getAllNames();
    }

    public Map<Long, String> getUserRoleNames(Set<Long> ids) {
        return Maps.newHashMap();
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @RequiresCurrentUserToBeSysAdmin
    public void update(DataSourceInfo newDataSourceInfo) {
        checkNotNull(newDataSourceInfo);

        // Loads the stored record by the incoming id. If none exists, the method throws before
        // anything is written, evicted, messaged or audited.
        final DataSourceInfo oldDataSourceInfo = dataSourceDao.get(newDataSourceInfo.getId());
        if (oldDataSourceInfo == null) {
            throw new ObjectNotFoundException(newDataSourceInfo, "Data Source with id " + newDataSourceInfo.getId() + " could not be found in the database");
        }

        // set the UUID to be the same as the old data source info so we can guarantee that we are not changing the UUID
        newDataSourceInfo.setUuid(oldDataSourceInfo.getUuid());

        // Keep a copy of the old state for the cache eviction and the audit log
        final DataSourceInfo oldDataSourceInfoCopy = new DataSourceInfo(oldDataSourceInfo);

        LOG.debug("Updating Data Source from " + oldDataSourceInfo + " to " + newDataSourceInfo);
        dataSourceDao.update(newDataSourceInfo);

        String oldName = oldDataSourceInfoCopy.getName();
        String newName = newDataSourceInfo.getName();
        // Both names are evicted and messaged. On a rename from "sales" to "sales2", the entry
        // under "sales" and any entry already under "sales2" are dropped. When the name is
        // unchanged, the same name is handled twice.
        dataSourceCache.remove(oldName);
        dataSourceCache.remove(newName);
        removeDataStoreFromCache(oldName);
        removeDataStoreFromCache(newName);
        // The audit entry gets the pre-update copy and the new state, so it can show both.
        dataSourceAuditLogger.logForUpdate(oldDataSourceInfoCopy, newDataSourceInfo);
    }

    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @RequiresCurrentUserToBeSysAdmin
    public void delete(Long id) {
        checkNotNull(id);
        // Reads the record first, so an unknown id does nothing: no DAO delete, eviction, message
        // or audit entry. The name used for eviction comes from this record.
        DataSourceInfo dataSourceInfo = dataSourceDao.get(id);
        if (dataSourceInfo != null) {
            LOG.debug("Deleting " + dataSourceInfo);
            dataSourceDao.delete(id);
            String dataSourceInfoName = dataSourceInfo.getName();
            dataSourceCache.remove(dataSourceInfoName);
            removeDataStoreFromCache(dataSourceInfoName);
            dataSourceAuditLogger.logForDelete(dataSourceInfo);
        }
    }

    private void removeDataStoreFromCache(String name) {
        try {
            // Any failure, including the checked messaging and naming exceptions sendMessage
            // declares, is logged and swallowed. It therefore never propagates out of create,
            // update or delete, and the audit step after it still runs.
            dataSourceUpdateMessageSender.sendMessage(name);
        } catch (Exception e) {
            LOG.error(e, "Error trying to send JMS message");
        }
    }

    /**
     * Clears the cache; other nodes get no message and no audit entry is written.
     */
    @Override
    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    @RequiresCurrentUserToBeSysAdmin
    @VisibleForTesting
    public void deleteAll() {
        dataSourceDao.deleteAll();
        // Clears every cached entry instead of evicting by name, because the deleted names are
        // never read.
        dataSourceCache.clear();
    }

    @Transactional
    @RequiresCurrentUserInPrimaryDataSource
    public PropertiesSubset query(Query query) {
        return dataSourceDao.query(query);
    }
}
