/*
 * Logs each connection fetched and released, and the closing of the provider, with a
 * caller-supplied key so log lines from several providers can be told apart.
 */
package com.torneno.rdbms.hb;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.connection.DriverManagerConnectionProvider;

/**
 * Logs connection activity at TRACE level.
 */
public class LoggingDriverManagerConnectionProvider extends DriverManagerConnectionProvider {
    private static final Logger LOG = Logger.getLogger(LoggingDriverManagerConnectionProvider.class);

    /**
     * Label written at the start of every log line from this provider.
     */
    private final String dsKey;

    /**
     * Package-private, so only classes in this package can create one.
     */
    LoggingDriverManagerConnectionProvider(String dsKey) {
        this.dsKey = dsKey;
    }

    @Override
    public void close() {
        LOG.trace("[" + dsKey + "] close (ALL CONNECTIONS)");
        super.close();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        LOG.trace("[" + dsKey + "] closeConnection [" + getConnectionUniqueId(conn) + "]");
        super.closeConnection(conn);
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection conn = super.getConnection();
        LOG.trace("[" + dsKey + "] getConnection [" + getConnectionUniqueId(conn) + "]");
        return conn;
    }

    /**
     * Hex of hashCode, or "null", to match log lines for the same connection.
     */
    private static String getConnectionUniqueId(Connection conn) {
        return conn == null ? "null" : Integer.toHexString(conn.hashCode());
    }
}
