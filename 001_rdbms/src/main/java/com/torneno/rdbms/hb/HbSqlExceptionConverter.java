package com.torneno.rdbms.hb;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.hibernate.JDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.exception.SQLExceptionConverter;

/**
 * this implementation of SQLExceptionConverter improves Hibernate's conversion behavior by identifying
 * connection pool and query timeout error cases.
 *
 */
public class HbSqlExceptionConverter implements SQLExceptionConverter {
    
    // list of application server exception classes that indicate the connection pool was exhausted until timeout period passed
    private static final Set<String> POOL_TIMEOUT_CLASSES = new HashSet<String>(Arrays.asList(new String[] {
        "weblogic.jdbc.extensions.ConnectionUnavailableSQLException",
        "weblogic.jdbc.extensions.PoolLimitSQLException",
        "com.ibm.websphere.ce.cm.ConnectionWaitTimeoutException"
    }));
    
    private static final String JBOSS_MESSAGE = "No ManagedConnections available within configured blocking timeout";
    private static final String ORACLE_CODE = "ORA-01013";
    
    private static final String MYSQL_CLASS = "com.mysql.jdbc.exceptions.MySQLTimeoutException";
    private static final String SQLSERVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerException";
    private static final String SQLSERVER_MESSAGE = "The query has timed out";
    
    private final SQLExceptionConverter parent; 
    
    public HbSqlExceptionConverter(SQLExceptionConverter parent) {
        this.parent = parent;
    }
    
    /**
     * Pool timeouts are checked before query timeouts. Anything unrecognised is passed to the
     * parent converter.
     */
    @Override
    public JDBCException convert(SQLException e, String message, String sql) {
        
        if (isConnectionPoolTimeout(e)) {
            StringBuilder msg = new StringBuilder();
            msg.append("No database connection was available within the timeout period");
            msg.append(" (app server connection pool configuration)");
            if (message != null) {
                msg.append(": ").append(message);
            }
            // A JDBCConnectionException marks this as a connection failure rather than a statement
            // failure.
            return new JDBCConnectionException(msg.toString(), e);
        }
        
        if (isQueryTimeout(e)) {
            StringBuilder msg = new StringBuilder();
            msg.append("This query did not finish within the timeout period");
            if (message != null) {
                msg.append(": ").append(message);
            }
            return new JDBCException(msg.toString(), e);
        }
        
        return parent.convert(e, message, sql);
    }
    
    /**
     * @return true if the exception received from the database represents a failure to obtain a connection because
     *         the configured connection pool size was exhausted and did not become available within the configured
     *         timeout.
     */
    private boolean isConnectionPoolTimeout(SQLException e) {
        // Matches by class name, so application server driver classes need not be on the
        // classpath. The exception's own class is checked along with its superclasses.
        List<Class<?>> superList = ClassUtils.getAllSuperclasses(e.getClass());
        superList.add(0, e.getClass());
        for (Class<?> c : superList) {
            if (POOL_TIMEOUT_CLASSES.contains(c.getName())) {
                return true;
            }
        }
        
        String message = e.getMessage();
        if (message != null && message.contains(JBOSS_MESSAGE)) {
            return true;
        }
        
        // check nested exceptions
        SQLException next = e.getNextException();
        if (next != null && isConnectionPoolTimeout(next)) {
            return true;
        }
        Throwable cause = e.getCause();
        if (cause instanceof SQLException && isConnectionPoolTimeout((SQLException) cause)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * @return true if the exception received from the database represents a query timeout during execution.
     */
    private boolean isQueryTimeout(SQLException e) {
        
        // The SQL Server class alone is not enough. Its message must also mention the timeout,
        // since that class covers many errors.
        boolean hasSqlServerError = false;
        
        List<Class<?>> superList = ClassUtils.getAllSuperclasses(e.getClass());
        superList.add(0, e.getClass());
        for (Class<?> c : superList) {
            if (MYSQL_CLASS.equals(c.getName())) {
                return true;
            }
            if (SQLSERVER_CLASS.equals(c.getName())) {
                hasSqlServerError = true;
            }
        }
        
        String message = e.getMessage();
        if (message != null) {
            if (message.contains(ORACLE_CODE)) {
                return true;
            }
            if (hasSqlServerError && message.contains(SQLSERVER_MESSAGE)) {
                return true;
            }
        }
        
        // check nested exceptions
        SQLException next = e.getNextException();
        if (next != null && isQueryTimeout(next)) {
            return true;
        }
        Throwable cause = e.getCause();
        if (cause instanceof SQLException && isQueryTimeout((SQLException) cause)) {
            return true;
        }
        
        return false;
    }
}
