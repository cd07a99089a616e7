/*
 * Runs a SQL script from the classpath against a named data source. The file is read and trimmed
 * line by line, then split into statements on a delimiter. All statements run on one connection in
 * a single transaction, which is committed at the end or rolled back and rethrown on a
 * SQLException. The DataSource is looked up on first use and then cached in a field.
 */
package com.torneno.rdbms;

import com.torneno.rdbms.datasource.DataSourceProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class TestSqlExecutor {

    private final String dataSourceName;
    private final DataSourceProvider dataSourceProvider;
    private final Class<?> caller;

    private DataSource dataSource;

    /**
     * @param dataSourceName The name of the data source
     * @param dataSourceProvider A data source provider
     * @param caller A calling class. Needed for finding the SQL script on resources
     */
    public TestSqlExecutor(String dataSourceName, DataSourceProvider dataSourceProvider, Class<?> caller) {
        this.dataSourceName = dataSourceName;
        this.dataSourceProvider = dataSourceProvider;
        this.caller = caller;
    }

    public void runSql(String sqlScriptFile, String statementDelimiter) throws SQLException {
        String sqlScript = getSqlScript(sqlScriptFile);
        String[] sqlStatements = splitSqlStatements(sqlScript, statementDelimiter);
        runSql(sqlStatements);
    }

    private String getSqlScript(String sqlScriptFile) {
        // The resource is resolved through the caller's class loader, so the path is taken from
        // the classpath root.
        InputStream stream = caller.getClassLoader().getResourceAsStream(sqlScriptFile);
        if (stream == null) {
            throw new IllegalArgumentException("SQL script " + sqlScriptFile + " does not exist.");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            return reader.lines()
                    .map(String::trim)
                    .collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String[] splitSqlStatements(String sqlScript, String statementDelimiter) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // strings; for example "a;\nb;" split on ";" gives "a" and "\nb".
        return sqlScript.split(statementDelimiter);
    }

    private void runSql(String[] sqlStatements) throws SQLException {
        try (Connection conn = getDataSource().getConnection()) {
            // Auto-commit is turned off so that the statements succeed or fail together.
            conn.setAutoCommit(false);

            try (Statement stmt = conn.createStatement()) {
                for (String sql : sqlStatements) {
                    stmt.execute(sql);
                }

                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    private DataSource getDataSource() {
        if (dataSource == null) {
            // Throws a RuntimeException with no message if the provider has no data source under
            // that name.
            dataSource = dataSourceProvider.get(dataSourceName).orElseThrow(RuntimeException::new);
        }
        return dataSource;
    }

}
