/*
 * Counts data sources for a metrics report: totals for unique, console-defined and
 * application-server data sources, plus a count for each database type. Counters start at zero or
 * take explicit values, grow through the increment methods, and are flattened by getAsList into
 * seven integers. The nested Layout writes these as a CSV header in the same order, after a
 * leading timestamp column.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.logging.CsvLayout;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataSourceStats {

    private int totalUniqueDataSources;
    private int totalDataSourcesInAdminConsole;
    private int totalDataSourcesInAppServer;
    /**
     * Both constructors seed exactly DB2, ORACLE, MYSQL and SQLSERVER, and getAsList reads only
     * these four keys.
     */
    private final Map<DatabaseType, Integer> countByDatabaseType;

    public DataSourceStats() {
        totalUniqueDataSources = 0;
        totalDataSourcesInAdminConsole = 0;
        totalDataSourcesInAppServer = 0;
        // EnumMap iterates in enum declaration order, so toString lists the types in DatabaseType
        // order whatever order the puts below use.
        countByDatabaseType = new EnumMap<>(DatabaseType.class);
        countByDatabaseType.put(DatabaseType.DB2, 0);
        countByDatabaseType.put(DatabaseType.ORACLE, 0);
        countByDatabaseType.put(DatabaseType.MYSQL, 0);
        countByDatabaseType.put(DatabaseType.SQLSERVER, 0);
    }

    /**
     * The parameters run unique, console, app server, MySQL, SQL Server, Oracle, DB2, the same
     * order as getAsList. So new DataSourceStats(5,3,2,1,1,2,1).getAsList() gives [5,3,2,1,1,2,1],
     * and those values passed back rebuild an equal instance.
     */
    public DataSourceStats(int totalUniqueDataSources,
            int totalDataSourcesInAdminConsole,
            int totalDataSourcesInAppServer,
            int totalMySqlDataSources,
            int totalSqlServerDataSources,
            int totalOracleDataSources,
            int totalDB2DataSources
    ) {
        this.totalUniqueDataSources = totalUniqueDataSources;
        this.totalDataSourcesInAdminConsole = totalDataSourcesInAdminConsole;
        this.totalDataSourcesInAppServer = totalDataSourcesInAppServer;
        this.countByDatabaseType = new EnumMap<>(DatabaseType.class);
        this.countByDatabaseType.put(DatabaseType.DB2, totalDB2DataSources);
        this.countByDatabaseType.put(DatabaseType.ORACLE, totalOracleDataSources);
        this.countByDatabaseType.put(DatabaseType.SQLSERVER, totalSqlServerDataSources);
        this.countByDatabaseType.put(DatabaseType.MYSQL, totalMySqlDataSources);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DataSourceStats that = (DataSourceStats) o;

        // The int fields are autoboxed for Objects.equal, and map equality compares each type's
        // count. Instances built by either constructor with the same numbers are therefore equal.
        return Objects.equal(totalUniqueDataSources, that.totalUniqueDataSources)
                && Objects.equal(totalDataSourcesInAdminConsole, that.totalDataSourcesInAdminConsole)
                && Objects.equal(totalDataSourcesInAppServer, that.totalDataSourcesInAppServer)
                && Objects.equal(countByDatabaseType, that.countByDatabaseType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                totalUniqueDataSources,
                totalDataSourcesInAdminConsole,
                totalDataSourcesInAppServer,
                countByDatabaseType);
    }

    @Override
    public String toString() {
        return "DataSourceStats{totalUniqueDataSources=" + totalUniqueDataSources +
                ", totalDataSourcesInAdminConsole=" + totalDataSourcesInAdminConsole +
                ", totalDataSourcesInAppServer=" + totalDataSourcesInAppServer +
                ", countByDatabaseType=" + countByDatabaseType + '}';
    }

    public void incrementDatabaseTypeCount(DatabaseType databaseType) {
        // Stores the current count plus one, so MYSQL at 2 becomes 3. A type the constructors
        // never seeded reads null, and unboxing it in oldNumber + 1 throws NullPointerException.
        Integer oldNumber = countByDatabaseType.get(databaseType);
        countByDatabaseType.put(databaseType, oldNumber + 1);
    }

    public void incrementTotalDataSourcesInAdminConsole() {
        totalDataSourcesInAdminConsole++;
    }

    public void incrementTotalUniqueDataSources() {
        totalUniqueDataSources++;
    }

    public void incrementTotalDataSourcesInAppServer() {
        totalDataSourcesInAppServer++;
    }

    public List<Integer> getAsList() {
        // Positions must stay in step with DataSourcesMetricsColumn: index 0 is the business
        // total, 3 is MySQL and 6 is DB2.
        return Lists.newArrayList(totalUniqueDataSources,
                totalDataSourcesInAdminConsole,
                totalDataSourcesInAppServer,
                countByDatabaseType.get(DatabaseType.MYSQL),
                countByDatabaseType.get(DatabaseType.SQLSERVER),
                countByDatabaseType.get(DatabaseType.ORACLE),
                countByDatabaseType.get(DatabaseType.DB2)
        );
    }

    /**
     * Declaration order sets the CSV header order and matches the value order of getAsList, so
     * reordering one without the other mislabels the columns.
     */
    public enum DataSourcesMetricsColumn {

        TOTAL_BUSINESS_DATA_SOURCES("Total Business Data Sources"),
        ADMINISTRATION_CONSOLE_DATA_SOURCES("Administration Console Data Sources"),
        APPLICATION_SERVER_DATA_SOURCES("Application Server Data Sources"),
        MYSQL_DATA_SOURCE("MySQL Data Sources"),
        SQLSERVER_DATA_SOURCE("Sql Server Data Sources"),
        ORACLE_DATA_SOURCE("Oracle Data Sources"),
        DB2_DATA_SOURCE("DB2 Data Sources");

        private String label;

        DataSourcesMetricsColumn(String label) {
            this.label = label;
        }

        /**
         * Returns the name of a column.
         */
        public String getColumnName() {
            return label;
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            // Builds the header "Timestamp" followed by each column label joined with commas, such
            // as "Timestamp,Total Business Data Sources,...,DB2 Data Sources", then turns on
            // timestamps.
            List<String> columns = new ArrayList<>();
            columns.add("Timestamp");

            for (DataSourcesMetricsColumn column : DataSourcesMetricsColumn.values()) {
                columns.add(column.getColumnName());
            }

            setColumnNames(StringUtils.join(columns, ","));
            setAddTimestamp(true);
        }
    }
}
