package com.torneno.rdbms.datasource;

import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.EnumUtils;

/**
 * Gathers counts of configured data sources and their database types from both the admin console
 * and the app server.
 */
public class DataSourceMetricsLogger {

    private final DataSourceService dataSourceService;
    private final JndiDataSourceProvider jndiDataSourceProvider;

    public DataSourceMetricsLogger(DataSourceService dataSourceService, JndiDataSourceProvider jndiDataSourceProvider) {
        this.dataSourceService = dataSourceService;
        this.jndiDataSourceProvider = jndiDataSourceProvider;
    }

    /**
     * Collects counts of all uniquely configured data sources and their database types
     * See DatabaseType enum for all currently supported database types
     */
    public DataSourceStats getMetrics() {
        List<DataSourceInfo> dataSourceInfosFromAdminConsole = dataSourceService.getAll();

        DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        List<String> dataSourceKeysFromAppServer = dataConfiguration.getAppServerDataSourceKeys();

        DataSourceStats dataSourcesStats = new DataSourceStats();
        Set<String> dataSourceSet = Sets.newHashSet();

        for(DataSourceInfo dataSourceInfo : dataSourceInfosFromAdminConsole) {
            dataSourcesStats.incrementTotalDataSourcesInAdminConsole();
            //keeps track of unique names of dataSources found, also adds count of adminConsole and appServer dataSources together
            dataSourcesStats.incrementTotalUniqueDataSources();

            DatabaseType type = dataSourceInfo.getType();
            dataSourcesStats.incrementDatabaseTypeCount(type);
            //keeps track of dataSource names from adminConsole to compare against appServer later
            dataSourceSet.add(dataSourceInfo.getName());
        }

        // App server data sources are counted only when the JNDI lookup returns one, and each of
        // them opens a live connection to read its URL.
        for(String dataSourceKey : dataSourceKeysFromAppServer) {
            Optional<DataSource> dataSource = jndiDataSourceProvider.get(dataSourceKey);
            dataSource.ifPresent(activeDataSource -> {
                String driver = "";
                try (Connection connection = activeDataSource.getConnection()) {
                    String url = connection.getMetaData().getURL();
                    //example url substring jdbc:sqlserver://[hostname]...
                    int driverEndIndex = url.indexOf(":", 5);
                    driver = driverEndIndex < 0 ? "" : url.substring(5, driverEndIndex).toUpperCase();
                } catch (SQLException e) {
                    throw new DataSourceException("Could not create a valid connection for: " + activeDataSource);
                }
                if(!dataSourceSet.contains(dataSourceKey)) {
                    // A driver name that matches no DatabaseType constant adds to no type count.
                    if (EnumUtils.isValidEnum(DatabaseType.class, driver)) {
                        dataSourcesStats.incrementDatabaseTypeCount(DatabaseType.valueOf(driver));
                    }
                    //appServer dataSources will only increase unique data source count when there is not a dataSource with the same name in adminConsole, i.e. where the dataSet does not contain this DataSource's key
                    dataSourcesStats.incrementTotalUniqueDataSources();
                }

                // Counted in every case, including when the key matches an admin console name.
                dataSourcesStats.incrementTotalDataSourcesInAppServer();
                });
        }
        return dataSourcesStats;
    }
}
