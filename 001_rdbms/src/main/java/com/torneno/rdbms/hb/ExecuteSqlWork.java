package com.torneno.rdbms.hb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.jdbc.Work;

public class ExecuteSqlWork implements Work {
    private static final Logger LOG = Logger.getLogger(ExecuteSqlWork.class);

    /**
     * The delimiter between SQL statements in a SQL string: a ';' outside string literals (followed
     * by an even number of quotes).
     */
    private static final Pattern SQL_STATEMENT_DELIMITER = Pattern.compile(";(?=(?:[^']*'[^']*')*[^']*$)");

    /**
     * Matches any amount of whitespace.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Matches any multi-line SQL comment.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*(?:.|[\\n\\r])*?\\*/");

    /**
     * Matches a line that holds only a "--" SQL comment.
     */
    private static final Pattern LINE_COMMENT_PATTERN = Pattern.compile("(?m)^\\s*--.*$");

    /**
     * The original SQL scripts for this work.
     */
    private final String sqlScript;

    /**
     * All comments have been removed and the whitespace has been trimmed to a maximum of one space.
     */
    private String processedSqlScript;

    /**
     * All of the individual sql statements scripts in this work which need to be executed in order.
     */
    private final List<String> sqlStatementsList;

    /**
     * Creates a new SQL work instance from the given SQL script.
     *
     * @param sqlScript
     *          a SQL script
     */
    public ExecuteSqlWork(String sqlScript) {
        this.sqlScript = sqlScript;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Original SQL script:\n" + this.sqlScript);
        }

        // First we clean up the script
        processedSqlScript = StringUtils.trim(this.sqlScript);
        processedSqlScript = COMMENT_PATTERN.matcher(processedSqlScript).replaceAll("");
        processedSqlScript = LINE_COMMENT_PATTERN.matcher(processedSqlScript).replaceAll("");
        processedSqlScript = WHITESPACE_PATTERN.matcher(processedSqlScript).replaceAll(
            " ");

        if (LOG.isDebugEnabled()) {
            LOG.debug("SQL script after removing comments and trimming whitespace:\n"
                    + processedSqlScript);
        }

        // Second we break up the individual statements
        sqlStatementsList = new ArrayList<>();
        // A ';' inside a string literal does not split the statement. Empty statements, such as
        // between two ';' or after the last one, are left out.
        for (String statement : SQL_STATEMENT_DELIMITER.split(processedSqlScript)) {
            if (StringUtils.isNotBlank(statement)) {
                sqlStatementsList.add(StringUtils.trim(statement));
            }
        }

        LOG.debug("Got " + sqlStatementsList.size() + " SQL statements to be executed.");
    }

    /*
     * (non-Javadoc)
     *
     * @see org.hibernate.jdbc.Work#execute(java.sql.Connection)
     */
    @Override
    public void execute(Connection connection) throws SQLException {
        // One statement object runs every command in order, and the first failure stops the
        // remaining ones; it is closed either way.
        try (Statement stmt = connection.createStatement()) {
            for (String sqlStatement : sqlStatementsList) {
                LOG.debug("Executing: " + sqlStatement);
                stmt.execute(sqlStatement);
            }
        }
    }
}
