package com.torneno.rdbms.hb.search;

import com.torneno.common.collect.PageIterator;
import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineException;
import com.torneno.rdbms.common.dao.DaoFactory;
import com.torneno.rdbms.common.search.DeltaLoader;
import com.torneno.rdbms.common.search.IndexUpdateStats;
import com.torneno.rdbms.common.search.SearchIndexSynchronizer;
import com.torneno.rdbms.common.search.SyncConfig;
import com.torneno.rdbms.hb.HbSessionProvider;
import com.torneno.rdbms.hb.HibernateCriteriaBuilder;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.util.TimeZoneUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;

import java.io.File;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;

/**
 * Implements synchronization between an RDBMS table (or view) and a search index
 * based on some timestamp in the RDBMS. Only deltas since last synchronization are
 * updated in the index.
 */
public class SearchIndexSynchronizerHbImpl implements SearchIndexSynchronizer {

    private static final Logger LOG = Logger.getLogger(SearchIndexSynchronizerHbImpl.class);

    @VisibleForTesting
    public static final String INDEXER_METADATA_FILE_NAME = "lastsync.properties";
    private static final String PROP_LAST_SYNC_TS = "lastSyncTs";
    private static final String PROP_SKIP_SYNC = "skipSync";

    private final Set<EntityMetadata> entities;
    private final List<String> entityNames; // cached names of the indexed entities
    private final SearchEngine indexer;
    private final HbSessionProvider sp;
    private final DaoFactory df;
    private final SecurityContextProvider scp;
    private final SyncConfig syncConfig;
    private final File indexerMetadataFile;
    private final PropertiesConfiguration cfg;

    /**
     * Constructs a new instance.
     * @param indexedEntities the entities that make up the index
     * @param indexerBaseDir the directory holding the sync metadata file
     * @param indexer the indexer
     * @param sp the session provider
     * @param df the DAO factory
     * @param scp the security context provider used to obtain DAOs
     * @param syncConfig synchronization parameters & tuning knobs e.g. batch sizes and offsets
     */
    public SearchIndexSynchronizerHbImpl(
            Set<EntityMetadata> indexedEntities,
            String indexerBaseDir,
            SearchEngine indexer,
            HbSessionProvider sp,
            DaoFactory df,
            SecurityContextProvider scp,
            SyncConfig syncConfig) {
        this.entities = indexedEntities;
        this.entityNames = EntityMetadata.getEntityNames(indexedEntities);
        this.indexer = indexer;
        this.sp = sp;
        this.df = df;
        this.scp = scp;
        this.syncConfig = syncConfig;

        this.indexerMetadataFile = new File(indexerBaseDir, INDEXER_METADATA_FILE_NAME);
        try {
            // The properties file is created lazily; with auto-save on, every setProperty call
            // below rewrites it, so skipSync and lastSyncTs persist across restarts without an
            // explicit save.
            this.cfg = new PropertiesConfiguration(indexerMetadataFile);
            this.cfg.setEncoding(Charsets.UTF_8.name());
            // Reloads the file when it changes on disk, so an external edit to skipSync or
            // lastSyncTs is picked up by the next sync without restarting.
            this.cfg.setReloadingStrategy(new FileChangedReloadingStrategy());
            this.cfg.setAutoSave(true);
        } catch (ConfigurationException e) {
            throw new RuntimeException("Error initializing config with file: " + indexerMetadataFile, e);
        }
    }


    @Override
    public SyncConfig getSyncConfig() {
        return syncConfig;
    }


    @Override
    public boolean isSkipSync() {
        return this.cfg.getBoolean(PROP_SKIP_SYNC, false);
    }


    @Override
    public void setSkipSync(boolean skipSync) {
        this.cfg.setProperty(PROP_SKIP_SYNC, skipSync);
    }


    @Override
    public Timestamp getLastSyncTs() {
        String tsStr = this.cfg.getString(PROP_LAST_SYNC_TS, null);
        if (tsStr == null || tsStr.trim().length() == 0) {
            return null;
        }
        return stringToTimestamp(tsStr);
    }


    @Override
    public void setLastSyncTs(Timestamp ts) {
        // A null timestamp is stored as an empty string, which getLastSyncTs reads back as null
        // and so forces a full rebuild on the next sync.
        String tsStr = ts == null ? "" : timestampToString(ts);
        this.cfg.setProperty(PROP_LAST_SYNC_TS, tsStr);
    }


    private String timestampToString(Timestamp ts) {
        // Always written in GMT so the stored value does not shift with the server's default time
        // zone; parsing reads the zone back from the string.
        Calendar cal = Calendar.getInstance(TimeZoneUtils.GMT, Locale.US);
        cal.setTimeInMillis(ts.getTime());
        return DatatypeConverter.printDateTime(cal); // xsd:dateTime format
    }


    private Timestamp stringToTimestamp(String tsStr) {
        Calendar cal = DatatypeConverter.parseDateTime(tsStr);
        return new Timestamp(cal.getTimeInMillis());
    }


    @Override
    public IndexUpdateStats sync() throws SearchEngineException {
        // Read before the skip check so a skipped sync still reports the last sync time in its
        // stats.
        final Timestamp lastUpdateTs = getLastSyncTs();

        if (isSkipSync()) {
            return IndexUpdateStats.buildNoSync(lastUpdateTs);
        }

        // No recorded sync means the index state is unknown, so it is dropped and fully rebuilt
        // rather than updated incrementally.
        if (lastUpdateTs == null) {
            return dropCreate(); // updates lastUpdateTs
        }

        return sync(lastUpdateTs);
    }


    /**
     * Updates the index. Deletes objects that exist in the index but not in the database.
     * Loads & updates objects that have changed since the last update, for every entity.
     * @param lastSyncTs the timestamp of the last sync, or null for a full sync
     * @return the statistics of this update
     * @throws SearchEngineException if an error occurs updating the index
     */
    private IndexUpdateStats sync(Timestamp lastSyncTs) throws SearchEngineException {
        // The start time, not the end time, becomes the next lastSyncTs, so rows changed while
        // this sync runs are picked up again next time.
        final Timestamp startTs = new Timestamp(System.currentTimeMillis());
        final Timestamp updateFromTs = getTimestampForSyncQuery(lastSyncTs);
        // The upper bound is shifted from the start time by a configured offset; with a start of
        // 10000 ms and an offset of -500, rows up to 9500 are loaded.
        final Timestamp updateToTs = new Timestamp(startTs.getTime() + syncConfig.getOffsetFromSyncStartMs());
        final IndexUpdateStats stats = IndexUpdateStats.build(lastSyncTs, startTs, updateFromTs, updateToTs);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting sync: lastSyncTs=" + IndexUpdateStats.tsToString(lastSyncTs)
                    + ", syncStartTs=" + IndexUpdateStats.tsToString(stats.getStartTs())
                    + ", updateFromTs=" + IndexUpdateStats.tsToString(updateFromTs)
                    + ", updateToTs=" + IndexUpdateStats.tsToString(updateToTs));
        }

        // Holds whichever transaction is currently open so the finally block can roll back one
        // left open by an exception.
        Transaction tx = null;
        try {
            for (EntityMetadata entityMd : entities) {
                String entityName = entityMd.getEntityName();

                // Delete entities that exist in the index, but not in the database
                if (updateFromTs != null && syncConfig.isSyncDeletedObjects()) {
                    String idPropName = entityMd.getIdentifierPropertyName();
                    // Collects every stale id across all pages; the purge runs once after the scan
                    // so ids are not removed while still being paged through.
                    Set<Object> toDeleteFromSearchIdx = new LinkedHashSet<>(); // preserve insertion order for easy verification
                    PageIterator<Object> idIter =
                        new IdLoaderLuceneImpl<>(
                                entityName, // supplied by the indexer's entity name, i.e. how it's named in the index (e.g. "task" vs "com.torneno.task.TaskListDto")
                                idPropName,
                                entityMd.getIdentifierPropertyClass(),
                                syncConfig.getBatchSizeForLoadingIdsFromSearchIdx(),
                                indexer);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(entityName + ": synchronizing deleted objects. idIter=" + idIter);
                    }

                    tx = sp.getSession().beginTransaction();
                    while (idIter.hasNext()) {
                        List<Object> idsInIdx = idIter.next();
                        Set<Object> invalidIdsInIdx = getInvalidIds(entityMd, idsInIdx);
                        toDeleteFromSearchIdx.addAll(invalidIdsInIdx);

                        // Commit after each batch
                        tx.commit();
                        tx = sp.getSession().beginTransaction();
                    }

                    if (!toDeleteFromSearchIdx.isEmpty()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(entityName + ": deleting " + toDeleteFromSearchIdx.size() + " object(s) from the search index. entity=" + entityMd);
                        }
                        indexer.purge(entityName, toDeleteFromSearchIdx); // supplied by the indexer's entity name
                    }

                    // Disassociate previously loaded objects from session to avoid running out of memory
                    tx.commit();

                    // Commit changes to disk before continuing to update
                    indexer.commitChanges(entityName);
                    stats.addToDeletedObjectsCount(entityName, toDeleteFromSearchIdx.size());
                }

                // The DAO proxy of each indexed entity is a DeltaLoader when its implementation is one.
                @SuppressWarnings("unchecked") DeltaLoader<Object> dl = (DeltaLoader<Object>) df.getDaoForEntity(entityMd.getEntityName(), scp);
                PageIterator<Object> updatesIter =
                    dl.getUpdatesIterator(
                        updateFromTs, updateToTs,
                        syncConfig.getBatchSizeForLoadingObjectsFromDb());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(entityName + ": synchronizing added/updated objects. updatesIter=" + updatesIter);
                }

                tx = sp.getSession().beginTransaction();
                while (updatesIter.hasNext()) {
                    List<Object> objects = updatesIter.next();

                    // Write the objects to the index
                    indexer.index(entityName, objects); // supplied by the indexer's entity name

                    // Disassociate previously loaded objects from session to avoid running out of memory
                    tx.commit();

                    // Commit changes before continuing
                    indexer.commitChanges(entityName);
                    stats.addToIndexedObjectsCount(entityName, objects.size());

                    // Start a new transaction for the next batch
                    tx = sp.getSession().beginTransaction();
                }
                // Closes the transaction opened after the final page, or the one opened when the
                // iterator was empty.
                tx.commit();
            }

            // Success; update lastSyncTs
            setLastSyncTs(stats.getStartTs());
            stats.stopTimer();

            // Quiet syncs log at debug level so periodic no-op runs do not flood the info log.
            if (stats.getTotalNumObjectIndexed() <= 0L && stats.getTotalNumObjectsDeleted() <= 0L) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Sync completed: " + stats);
                }
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Sync completed: " + stats);
                }
            }

            return stats;

        } finally {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
        }
    }


    private Timestamp getTimestampForSyncQuery(Timestamp lastSyncTs) {
        // Moves the lower bound back by a configured offset to catch rows whose timestamps were
        // written late; e.g. 10000 ms minus 2000 gives 8000, clamped at zero.
        if (lastSyncTs == null || syncConfig.getOffsetFromLastSyncMs() == 0) {
            return lastSyncTs;
        }

        return new Timestamp(Math.max(0, lastSyncTs.getTime() - syncConfig.getOffsetFromLastSyncMs()));
    }


    private <I> Set<I> getValidIds(EntityMetadata entityMd, List<I> ids) {
        Session s = sp.getSession();
        String idPropName = entityMd.getIdentifierPropertyName();
        // Looks up which of the given ids still exist in the database for this entity; ids not
        // returned are treated as deleted.
        List<I> validIds = new HibernateCriteriaBuilder<I>(
                s,
                entityMd.getEntityName())
            .property(idPropName)
            .projections(Projections.id())
            .parameters(ids)
            .getList();
        return new LinkedHashSet<>(validIds); // insertion order preserved for easy verification
    }


    private <I> Set<I> getInvalidIds(EntityMetadata entityMd, List<I> ids) {
        Set<I> validIds = getValidIds(entityMd, ids);
        // Starting from the ids in the index, in their order, and removing those found in the
        // database leaves the ones to purge; duplicates in the page collapse.
        Set<I> invalidIds = new LinkedHashSet<>(ids);
        invalidIds.removeAll(validIds);
        return invalidIds;
    }


    @Override
    public void drop() throws SearchEngineException {
        this.indexer.drop(this.entityNames);
        // Clears lastSyncTs together with the index so the next sync rebuilds it fully instead of
        // updating from a stale point.
        setLastSyncTs(null);
    }


    @Override
    public IndexUpdateStats dropCreate() throws SearchEngineException {
        drop();
        return sync(null); // no lastSyncTs exists after the index has been dropped, so do a full sync
    }


    @Override
    public void optimize() {
        // Nothing to do
    }


    @Override
    public String toString() {
        return super.toString() + "[entities=" + entities + "]";
    }


}
