package com.torneno.rdbms.hb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.hibernate.connection.DriverManagerConnectionProvider;

/**
 * This class is used via the hibernate.connection.provider_class property to define a standard way
 * of loading connections. Connection providers are shared between instances that use the same data
 * source key and connection properties, and a reference counter ensures that the first instance to
 * be configured creates the underlying provider and the last instance to be closed closes it.
 * Connections are always retrieved from the shared provider.
 */
public class AppianHbConnectionProvider implements ConnectionProvider {
    private String dsKey;
    private Properties props;
    private Properties connectionProps;

    public static final String PROP_DS_KEY = "appian.datasource.key";

    public AppianHbConnectionProvider() {
        super();
    }

    @Override
    public void configure(Properties props) throws HibernateException {
        dsKey = Preconditions.checkNotNull(props.getProperty(PROP_DS_KEY));
        this.props = new Properties();
        this.props.putAll(props);

        // Commit and release modes are not passed on to the shared connection provider
        this.props.remove("hibernate.connection.autocommit");
        this.props.remove("hibernate.connection.release_mode");
        connectionProps = ConnectionProviderFactory.getConnectionProperties(this.props);

        // The shared provider is created or its reference count raised here, so every configure()
        // must be matched by one close().
        initSharedConnectionProvider(dsKey, this.props, connectionProps);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call looks the provider up again by key rather than holding it. If the entry was
        // cleared, it is recreated.
        return getSharedConnectionProvider(dsKey, props, connectionProps).getConnection();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        getSharedConnectionProvider(dsKey, props, connectionProps).closeConnection(conn);
    }

    @Override
    public void close() throws HibernateException {
        closeSharedConnectionProvider(dsKey, props, connectionProps);
    }

    @Override
    public boolean supportsAggressiveRelease() {
        // Returns false, so Hibernate does not release connections after each statement.
        return false;
    }

    /*
     * Static methods for maintaining connection providers
     */
    private static final Map<CacheKey, CacheValue> sharedConnectionProviders = Maps.newHashMap();

    /**
     * Initializes a new connection provider if necessary; otherwise, increments the reference
     * counter.
     */
    static private synchronized void initSharedConnectionProvider(String dsKey, Properties props,
            Properties connectionProps) {
        // Keys compare by value, so a freshly built key finds the entry created by another
        // instance with equal settings.
        CacheKey key = new CacheKey(dsKey, props, connectionProps);
        if (!sharedConnectionProviders.containsKey(key)) {
            DriverManagerConnectionProvider cp = new LoggingDriverManagerConnectionProvider(dsKey);
            cp.configure(props);
            // The entry starts at zero, and the increment below brings it to one.
            sharedConnectionProviders.put(key, new CacheValue(cp, 0));
        }

        // Since we're either adding a new reference or incrementing, we can carry out
        // incrementing for both cases
        CacheValue existingValue = sharedConnectionProviders.get(key);
        sharedConnectionProviders.put(key,
                CacheValue.getIncrementedReferenceCount(existingValue));
    }

    /**
     * Gets the shared connection provider.
     */
    static private synchronized ConnectionProvider getSharedConnectionProvider(String dsKey,
            Properties props, Properties connectionProps) {
        CacheKey key = new CacheKey(dsKey, props, connectionProps);
        if (!sharedConnectionProviders.containsKey(key)) {
            // If not in the cache, just init it again
            initSharedConnectionProvider(dsKey, props, connectionProps);
        }

        return sharedConnectionProviders.get(new CacheKey(dsKey, props, connectionProps))
                .getProvider();
    }

    /**
     * Closes the shared connection provider when reference count = 0
     */
    static private synchronized void closeSharedConnectionProvider(String dsKey, Properties props,
            Properties connectionProps) {
        CacheKey key = new CacheKey(dsKey, props, connectionProps);
        CacheValue existingValue = sharedConnectionProviders.get(key);
        // A missing entry, such as one removed by closeAllSharedConnectionProviders, makes
        // existingValue null and this throws a NullPointerException. A count going below zero
        // fails the checkArgument.
        CacheValue newValue = CacheValue.getDecrementedReferenceCount(existingValue);
        // The underlying provider is closed only when the last reference is released.
        if (newValue.getReferenceCount() == 0) {
            // If the reference count is 0 at this point, we need to remove the map entry
            CacheValue removedValue = sharedConnectionProviders.remove(key);
            if (removedValue != null) {
                removedValue.getProvider().close();
            }
        } else {
            sharedConnectionProviders.put(key, newValue);
        }
    }

    /**
     * Closes all connection providers from the cache and clears the cache
     */
    public static synchronized void closeAllSharedConnectionProviders() {
        // Providers are closed no matter what their reference counts are. Later close() calls for
        // these keys then fail with a NullPointerException.
        for (CacheValue v : sharedConnectionProviders.values()) {
            v.getProvider().close();
        }

        sharedConnectionProviders.clear();
    }

    /*
     * Helper classes
     */

    /**
     * Key used for holding connection providers in the hash map
     */
    private static class CacheKey {
        /**
         * The isolation level and driver class are not connection properties, so they are added to
         * keep providers with different values apart.
         */
        private static final Set<String> ADDITIONAL_CACHE_KEY_PROPERTIES = ImmutableSet.of(
                "hibernate.connection.isolation",
                "hibernate.connection.driver_class");

        private final String dsKey;

        private final Properties keyProperties;

        /**
         * Creates a new CacheKey based on a datasource key and the input and hibernate properties
         * which affect connection configuration
         * 
         * @param dsKey
         * @param props
         * @param connectionProperties
         */
        public CacheKey(String dsKey, Properties props, Properties connectionProperties) {
            super();
            this.dsKey = dsKey;
            this.keyProperties = new Properties();
            // The properties are copied so that later changes to the caller's Properties cannot
            // change the key's hash.
            this.keyProperties.putAll(connectionProperties);

            for (String p : ADDITIONAL_CACHE_KEY_PROPERTIES) {
                // Some relevant settings are not connection properties
                if (props.containsKey(p)) {
                    keyProperties.put(p, props.get(p));
                }
            }
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (dsKey == null ? 0 : dsKey.hashCode());
            result = prime * result + (keyProperties == null ? 0 : keyProperties.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            if (dsKey == null) {
                if (other.dsKey != null) {
                    return false;
                }
            } else if (!dsKey.equals(other.dsKey)) {
                return false;
            }
            if (keyProperties == null) {
                if (other.keyProperties != null) {
                    return false;
                }
            } else if (!keyProperties.equals(other.keyProperties)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "CacheKey[dsKey=" + dsKey + ", keyProperties=" + keyProperties + "]";
        }
    }

    private static class CacheValue {
        private final ConnectionProvider provider;

        private final int referenceCount;

        public CacheValue(ConnectionProvider provider) {
            this(provider, 1);
        }

        private CacheValue(ConnectionProvider provider, int referenceCount) {
            this.provider = Preconditions.checkNotNull(provider);
            // A count below zero is rejected, so an extra decrement throws instead of leaving a
            // negative count.
            Preconditions.checkArgument(referenceCount >= 0);
            this.referenceCount = referenceCount;
        }

        public ConnectionProvider getProvider() {
            return provider;
        }

        public int getReferenceCount() {
            return referenceCount;
        }

        /**
         * Returns a new CacheValue with the same connection provider and a new incremented
         * reference count
         */
        public static CacheValue getIncrementedReferenceCount(CacheValue cv) {
            return new CacheValue(cv.getProvider(), cv.getReferenceCount() + 1);
        }

        /**
         * Returns a new CacheValue with the same connection provider and a decremented reference
         * count
         */
        public static CacheValue getDecrementedReferenceCount(CacheValue cv) {
            return new CacheValue(cv.getProvider(), cv.getReferenceCount() - 1);
        }

        @Override
        public String toString() {
            return "CacheValue [provider=" + provider + ", referenceCount=" + referenceCount + "]";
        }
    }
}
