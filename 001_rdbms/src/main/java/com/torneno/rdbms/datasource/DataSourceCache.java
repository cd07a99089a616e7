/*
 * Keeps a boolean flag per data source name in a shared Cache and, on this node, the DataSource
 * object itself in a local map. put writes the flag as CACHED_PROVIDER (true) and adds the object
 * to the local map, or writes JNDI_PROVIDER (false) with no local entry. get returns an object
 * only when the flag is true.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.torneno.cache.Cache;

import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

public class DataSourceCache {

    public final static String DATA_SOURCE_CACHE_KEY = "dataSourceCache";

    private static final AppianLogger LOG = AppianLogger.getLogger(DataSourceCache.class);

    private static final boolean CACHED_PROVIDER = true;
    private static final boolean JNDI_PROVIDER = false;

    /**
     * Holds only the Boolean flags written by put; get casts whatever it finds to Boolean.
     */
    private Cache distributedCache;
    /**
     * Holds the DataSource objects for names flagged true; put writes to it, and remove and clear
     * take entries out.
     */
    private Map<String, DataSource> localDataSourceMap;

    public DataSourceCache(Cache cache, Map dataSourceMap) {
        this.distributedCache = cache;
        this.localDataSourceMap = dataSourceMap;
    }

    /**
     * True for any name that was put, including those stored with the false flag, so it tells
     * "never cached" apart from "cached as JNDI_PROVIDER", which get cannot.
     */
    public boolean containsKey(String name) {
        return distributedCache.containsKey(name);
    }
    
    /**
     * Returns empty both when the name is absent and when it was cached as false, and when the flag
     * is true but this node's local map lacks the name.
     */
    public Optional<DataSource> get(String name) {
        Object value = distributedCache.get(name);
        if (value != null && (Boolean) value){
            LOG.debug("Data source [" + name + "] found in cache");
            return Optional.ofNullable(localDataSourceMap.get(name));
        }
        return Optional.empty();
    }

    public void put(String name, Optional<DataSource> dataSource) {
        if (dataSource.isPresent()) {
            LOG.debug("Inserting [" + name + ", " + dataSource.get() + "] in cache");
            distributedCache.put(name, CACHED_PROVIDER);
            localDataSourceMap.put(name, dataSource.get());
        } else {
            LOG.debug("Inserting [" + name + ", " + JNDI_PROVIDER + "] in cache");
            distributedCache.put(name, JNDI_PROVIDER);
        }

    }

    /**
     * Removes the distributed flag and closes this node's pool for the name.
     */
    public void remove(String name) {
        LOG.debug("Removing [" + name + "] from cache");
        distributedCache.remove(name);
        // The local entry is removed even if the distributed flag was already gone. A close
        // failure is logged and not rethrown, so it does not stop the removal.
        DataSource removed = localDataSourceMap.remove(name);
        if (removed instanceof AutoCloseable) {
            try {
                ((AutoCloseable) removed).close();
            } catch (Exception e) {
                LOG.error(e, "Could not close data source [" + name + "]");
            }
        }
    }

    public void clear() {
        // The local map is emptied without calling close on its DataSources, unlike remove.
        localDataSourceMap.clear();
        distributedCache.clear();
    }
}
