/*
 * Wraps Hibernate's DataSource-based connection provider and logs every connection handed out,
 * every connection returned and the closing of the provider at TRACE level. Each line is tagged
 * with the DataSource's identity hash in hex, so log lines from different providers can be told
 * apart.
 */
package com.torneno.rdbms.hb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.connection.DatasourceConnectionProvider;

public class LoggingDatasourceConnectionProvider extends DatasourceConnectionProvider {
    private static final Logger LOG = Logger.getLogger(LoggingDatasourceConnectionProvider.class);

    @Override
    public void close() {
        LOG.trace("[" + getDataSourceUniqueId() + "] close (ALL CONNECTIONS)");
        super.close();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        LOG.trace("[" + getDataSourceUniqueId() + "] closeConnection [" + getConnectionUniqueId(conn) + "]");
        super.closeConnection(conn);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Logged after the call, so the line carries the hash of the connection actually returned.
        Connection conn = super.getConnection();
        LOG.trace("[" + getDataSourceUniqueId() + "] getConnection [" + getConnectionUniqueId(conn) + "]");
        return conn;
    }

    private String getDataSourceUniqueId() {
        DataSource ds = getDataSource();
        // Identity-style tag from hashCode in hex; prints "null" before a DataSource is set.
        return ds == null ? "null" : Integer.toHexString(ds.hashCode());
    }

    private static String getConnectionUniqueId(Connection conn) {
        return conn == null ? "null" : Integer.toHexString(conn.hashCode());
    }
}
