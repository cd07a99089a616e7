package com.torneno.rdbms.datasource.icons;

import com.torneno.rdbms.datasource.DataSourceDescriptor;
import com.torneno.rdbms.datasource.DataSourceProvider;
import com.torneno.rdbms.datasource.DataSourceType;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.rdbms.datasource.IconDatabaseMetaData;
import com.torneno.rdbms.datasource.IconDatabaseMetaDataProvider;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.icons.AppianDefaultDatabaseSourceIcon;
import com.torneno.record.sources.icons.RecordDatabaseSourceIcon;
import com.torneno.record.sources.icons.RecordSourceIconProvider;
import com.torneno.record.sources.icons.SourceIcon;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This icon provider returns {@link SourceIcon}s for RDBMS record sources:
 * a generic database icon, an Appian default database icon, or a {@link DatabaseType} specific icon.
 * This provider is a {@link RecordSourceIconProvider} that handles the URNs
 * of type {@link com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn}
 * but excludes the URNs that reference ConnectedSystem databases.
 * The source system key of the URN is used to look up the {@link IconDatabaseMetaData}, which
 * determines the appropriate {@link SourceIcon}
 * */
public class RdbmsIconProvider implements RecordSourceIconProvider {

    public static final SourceIcon GENERIC_DATABASE_ICON = new RecordDatabaseSourceIcon();

    /**
     * The \b anchors keep names such as "jdbc/Appian" and "jdbc/AppianAnywhere" whole; with
     * matches() the whole UUID must still equal one of these forms.
     */
    private static final Pattern DEFAULT_CUSTOMER_DS_PATTERN = Pattern.compile("\\bjdbc/(Appian(Anywhere)?)\\b");
    // Also matches the sample data source; used when isEngineering is set
    private static final Pattern DEFAULT_INTERNAL_DS_PATTERN = Pattern.compile("\\bjdbc/(Appian(Anywhere)?|SampleDS)\\b");

    private static final DatabaseType CLOUD_DATABASE_TYPE = DatabaseType.getCloudDatabaseType();
    /**
     * Matches URLs that start with the cloud JDBC prefix followed by a "localhost" or "database"
     * host and then ":" or "/", the form of a cloud site's own database.
     */
    private static final Pattern CONNECTED_ENVIRONMENT_CLOUD_DB_URL_PATTERN =
            Pattern.compile(String.format("\\b%s(?:localhost|database)[:/].*", DatabaseType.getCloudDatabaseJdbcUrlPrefix()));

    private final DataSourceProvider dataSourceProvider;
    private final IconDatabaseMetaDataProvider iconDatabaseMetaDataProvider;
    private final boolean isCloudSite;
    private final boolean isEngineering;
    private final SourceTableUrnParser sourceTableUrnParser;
    private Map<DatabaseType, RecordDatabaseSourceIcon> databaseToIconMap;

    public RdbmsIconProvider(DataSourceProvider dataSourceProvider,
                             IconDatabaseMetaDataProvider iconDatabaseMetaDataProvider,
                             boolean isCloudSite,
                             boolean isEngineering,
                             SourceTableUrnParser sourceTableUrnParser) {
        this.dataSourceProvider = dataSourceProvider;
        this.iconDatabaseMetaDataProvider = iconDatabaseMetaDataProvider;
        this.isCloudSite = isCloudSite;
        this.isEngineering = isEngineering;
        this.sourceTableUrnParser = sourceTableUrnParser;
        databaseToIconMap = new HashMap<>();
    }

    /**
     * Return a {@link SourceIcon} based on useSourceSpecificIcons and sourceUrn validity.
     * <ul>
     *     <li> For {@link RdbmsSourceTableUrn}s without a source system key, or when
     *     useSourceSpecificIcons is false, return the Generic DB icon {@link SourceIcon}
     *     <li> Otherwise, based on the {@link IconDatabaseMetaData} of the source:
     *     <ul>
     *         <li> Without metadata or {@link DatabaseType} returns the Generic DB icon
     *         <li> For the default customer database returns the Appian default DB icon
     *         <li> else returns the {@link DatabaseType} specific icon
     *     </ul>
     * </ul>
     */
    @Override
    public SourceIcon get(final String sourceUrn, final boolean useSourceSpecificIcons) {
        // The parsed URN's source system key is null when no key is present, which leads to the
        // generic icon.
        RdbmsSourceTableUrn parsedSourceUrn = RdbmsSourceTableUrn.safeParse(sourceUrn);
        String dataSourceKey = parsedSourceUrn.getSourceSystemKey();
        if (dataSourceKey == null || !useSourceSpecificIcons) {
            return GENERIC_DATABASE_ICON;
        }
        // A null result means no metadata is known for this key, so the generic icon is returned.
        IconDatabaseMetaData iconDatabaseMetaData = iconDatabaseMetaDataProvider.get(dataSourceKey);
        if (iconDatabaseMetaData == null) {
            return GENERIC_DATABASE_ICON;
        }
        DatabaseType databaseType = iconDatabaseMetaData.getDatabaseType();
        String connectionUrl = iconDatabaseMetaData.getConnectionUrl();
        String displayName = null;
        // For a key of the form "jdbc/AppianX" the split gives ["jdbc", "AppianX"], and "AppianX"
        // becomes the display name; a key without "/" gives no display name.
        final String[] splitSourceName = dataSourceKey.split("/");
        if (splitSourceName.length > 1) {
            displayName = splitSourceName[1];
        }
        // Checked only after the display name is derived, but no icon is built without a type, so
        // the generic icon is returned.
        if (databaseType == null) {
            return GENERIC_DATABASE_ICON;
        }
        // The connection URL check runs first; it does no data source lookup and only applies on
        // cloud sites.
        if (isDefaultCustomerConnectedSystemDatabase(connectionUrl) || isDefaultCustomerDatabase(dataSourceKey)) {
            // A new default icon is built on every call, so its display name is never shared with
            // other callers.
            AppianDefaultDatabaseSourceIcon defaultCustomerDatasourceIcon = getDefaultCustomerDatasourceIcon(databaseType);
            defaultCustomerDatasourceIcon.setDisplayName(displayName);
            return defaultCustomerDatasourceIcon;
        }

        // Icons without a display name are cached per DatabaseType and shared across calls; a key
        // with a display name gets its own icon, so no caller's icon is renamed by a later call.
        if (!databaseToIconMap.containsKey(databaseType)) {
            databaseToIconMap.put(databaseType, new RecordDatabaseSourceIcon(databaseType));
        }
        RecordDatabaseSourceIcon recordDatabaseSourceIcon = databaseToIconMap.get(databaseType);
        if (splitSourceName.length > 1) {
            recordDatabaseSourceIcon = new RecordDatabaseSourceIcon(databaseType);
            recordDatabaseSourceIcon.setDisplayName(splitSourceName[1]);
        }
        return recordDatabaseSourceIcon;
    }

    /**
     * Indicates whether this icon provider can be used to get the icon of a source.
     *
     * @param recordSourceType Type of Record Source
     * @param recordSourceUuid UUID of Record Source
     * @return For a {@link RecordSourceType#RDBMS_TABLE} source return False if the urn references a
     * ConnectedSystem database, otherwise True (also for unparseable urns). For other types return False
     */
    @Override
    public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
        // Every other source type is left to other providers.
        if (recordSourceType == RecordSourceType.RDBMS_TABLE) {
            try {
                RdbmsSourceTableUrn parsedUrn =
                    (RdbmsSourceTableUrn) sourceTableUrnParser.parse(recordSourceType, recordSourceUuid);
                // Connected system database URNs are excluded so that another provider supplies
                // their icon.
                return !(parsedUrn.isConnectedSystemDatabase());
            } catch (IllegalArgumentException e) {
                return true;
            }
        }
        return false;
    }

    private AppianDefaultDatabaseSourceIcon getDefaultCustomerDatasourceIcon(DatabaseType databaseType) {
        // Only the cloud database type keeps a type-specific default icon; every other type gets
        // the plain default icon.
        return CLOUD_DATABASE_TYPE.equals(databaseType) ? new AppianDefaultDatabaseSourceIcon(CLOUD_DATABASE_TYPE) : new AppianDefaultDatabaseSourceIcon();
    }

    /**
     * Indicates whether the data source is the default Customer Data Store such as 'jdbc/Appian'.
     * This is indicated by checking for a Tomcat DataSource and matching the jdbc/name.
     * The isEngineering flag determines which pattern to search for
     *
     * @param dataSourceKey source name/UUID
     * @return true if the connected data source is the default Customer Data Store, false otherwise
     */
    private boolean isDefaultCustomerDatabase(String dataSourceKey) {
        final Pattern defaultCustomerDsPattern = isEngineering ? DEFAULT_INTERNAL_DS_PATTERN : DEFAULT_CUSTOMER_DS_PATTERN;
        // Only Tomcat data sources count as the default customer data store, and the key must equal
        // the UUID of one of the matching ones exactly.
        return dataSourceProvider.getDescriptors().stream()
                .filter(ds -> DataSourceType.TOMCAT.equals(ds.getType()))
                .map(DataSourceDescriptor::getUuid)
                .filter(dsUuid -> defaultCustomerDsPattern.matcher(dsUuid).matches())
                .anyMatch(dataSourceKey::equals);
    }

    /**
     * Indicates whether the data source is the default database of a cloud site.
     * This is identified by the site being a cloud site and the connection url
     * matching the cloud database jdbc url prefix with a 'localhost' or 'database' host.
     *
     * @param connectionUrl common connection url specified by {@link IconDatabaseMetaData}
     * @return true if this is a cloud site connected to its default database, false otherwise
     */
    private boolean isDefaultCustomerConnectedSystemDatabase(String connectionUrl) {
        // With isCloudSite false the URL is never matched, so a null URL is only a concern on
        // cloud sites.
        return isCloudSite && CONNECTED_ENVIRONMENT_CLOUD_DB_URL_PATTERN.matcher(connectionUrl).matches();
    }
}
