/*
 * Declares a connection test for a DataSourceInfo that signals failure by throwing
 * DataSourceValidationException tagged with one of the enum's categories.
 */
package com.torneno.rdbms.datasource;

public interface DataSourceValidator {

  void testDataSourceConnection(DataSourceInfo ds) throws DataSourceValidationException;

  enum DataSourceValidationType {
    GENERIC_ERROR("genericError"),
    FACTORY_ERROR("factoryError"),
    INVALID_CREDENTIALS_ERROR("invalidCredentials"),
    UNKNOWN_DATABASE_ERROR("unknownDatabase"),
    INVALID_HOSTNAME_ERROR("invalidHostname"),
    INVALID_URL_ERROR("invalidUrlSyntax");

    private final String displayName;

    DataSourceValidationType(String displayName) {
      this.displayName = displayName;
    }

    public String getDisplayName() {
      return displayName;
    }

    /**
     * Returns the short key, so concatenation yields e.g. "invalidCredentials" rather than the
     * constant name.
     */
    @Override
    public String toString() {
      return displayName;
    }
  }
}
