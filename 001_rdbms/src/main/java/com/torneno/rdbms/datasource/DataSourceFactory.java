/*
 * Builds a pooled, transaction-managed DataSource from a DataSourceInfo. create applies the
 * isolation level and pool limits from DataConfiguration and the shared TransactionManager to a
 * BasicManagedDataSource. It then adds a driver instantiated by reflection from the database
 * type's class name, the connection URL, the username, and the password decrypted through the
 * EncryptionService. Driver and decryption failures surface as DataSourceException.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.sql.Driver;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.apache.commons.dbcp2.managed.BasicManagedDataSource;

public class DataSourceFactory {

    private static final AppianLogger LOG = AppianLogger.getLogger(DataSourceFactory.class);

    private TransactionManager transactionManager;
    private EncryptionService encryptionService;
    private DataConfiguration dataConfiguration;

    public DataSourceFactory(TransactionManager transactionManager, EncryptionService encryptionService, DataConfiguration dataConfiguration) {
        this.transactionManager = transactionManager;
        this.encryptionService = encryptionService;
        this.dataConfiguration = dataConfiguration;
    }

    public DataSource create(DataSourceInfo dataSourceInfo) {
        // The message is built before the null checks, so a null argument is rejected only
        // afterwards, by the NullPointerException from checkNotNull.
        LOG.debug("Creating Data Source from " + dataSourceInfo);
        Preconditions.checkNotNull(dataSourceInfo);
        // The type must be present because the driver class name is read from it below.
        Preconditions.checkNotNull(dataSourceInfo.getType());
        BasicManagedDataSource managedDataSource = new BasicManagedDataSource();
        managedDataSource.setDefaultTransactionIsolation(dataConfiguration.getTransactionIsolationLevel());
        // BasicManagedDataSource uses this JTA manager to enlist its connections in the current
        // transaction.
        managedDataSource.setTransactionManager(transactionManager);
        managedDataSource.setMaxWaitMillis(dataConfiguration.getDataSourceMaxWaitMs());
        managedDataSource.setMinIdle(dataConfiguration.getDataSourceMinPoolSize());
        managedDataSource.setMaxTotal(dataConfiguration.getDataSourceMaxPoolSize());
        managedDataSource.setMaxIdle(dataConfiguration.getDataSourceMaxIdlePoolSize());
        // Lets callers unwrap pooled connections to reach the driver's own connection objects.
        managedDataSource.setAccessToUnderlyingConnectionAllowed(true);

        String driverClassName = dataSourceInfo.getType().getDriverClassName();
        Driver driver = createDriver(driverClassName, dataSourceInfo);
        // Setting a driver instance makes the pool use it directly instead of loading a driver
        // class by name itself.
        managedDataSource.setDriver(driver);

        managedDataSource.setUrl(dataSourceInfo.getConnectionUrl());
        managedDataSource.setUsername(dataSourceInfo.getUsername());
        // The decrypted password is stored on the pool, so later connections need no further
        // decryption.
        setPassword(dataSourceInfo, managedDataSource);


        return managedDataSource;
    }

    @VisibleForTesting
    Driver createDriver(String driverClassName, DataSourceInfo dataSourceInfo) {
        Driver driver;
        try {
            // Needs the driver class on the classpath with a public no-argument constructor. A
            // class that is not a Driver fails the cast with ClassCastException, which this catch
            // does not cover.
            driver = (Driver) Class.forName(driverClassName).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            LOG.error(e, "Could not find driver for " + dataSourceInfo.getType());
            throw new DataSourceException("Could not find driver for " + dataSourceInfo.getType(), e);
        }
        return driver;
    }

    private void setPassword(DataSourceInfo dataSourceInfo, BasicManagedDataSource basicManagedDataSource) {
        String decryptedPassword;
        TypedValue encryptedPasswordTypedValue = new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, dataSourceInfo.getPassword());
        try {
            decryptedPassword = encryptionService.decrypt(encryptedPasswordTypedValue);
        } catch (DecryptionException e) {
            // A decryption failure becomes a DataSourceException naming the DataSourceInfo, so
            // create returns nothing when the password cannot be decrypted.
            throw new DataSourceException("Could not decrypt password for " + dataSourceInfo);
        }
        basicManagedDataSource.setPassword(decryptedPassword);
    }
}
