/*
 * Changes a database user's password and adds or removes that user's table permissions by calling
 * stored procedures on the primary data source. Each public method delegates to a package-private
 * overload that takes two AtomicReferences. callStoredProcedure fills these with the Result and
 * Message columns of the first returned row, and the overload then maps them to an
 * EdpApiException. The password is hashed locally, so the procedure receives only the hash.
 * Permission changes make one workInTransaction call per table and collect table-level failures to
 * raise after the loop, while user and schema errors stop the method at once.
 */
package com.torneno.rdbms.edp.v1.services;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.edp.exceptions.EdpApiException;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.utils.EdpApiType;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdpApiServiceImpl implements EdpApiService {

    /**
     * These names appear in log messages and build the JDBC call strings below; the permissions
     * overload instead takes its procedure name and call string from EdpApiType.
     */
    public static final String ADD_TABLE_PERMISSIONS_STORED_PROC_NAME = "AppianProcess.addTablePermissions";
    public static final String REMOVE_TABLE_PERMISSIONS_STORED_PROC_NAME = "AppianProcess.removeTablePermissions";
    public static final String CHANGE_PASSWORD_STORED_PROC_NAME = "AppianProcess.setEDPPassword";
    /**
     * JDBC escape syntax with two placeholders, which callStoredProcedure binds in order to the
     * username and the hashed password.
     */
    public static final String CALL_CHANGE_PASSWORD_PROCEDURE_STR =
            "{call " + CHANGE_PASSWORD_STORED_PROC_NAME + "(?,?)}";

    /**
     * The add and remove call strings each have three placeholders, matching the username, schema
     * and table that the permissions overload passes.
     */
    public static final String CALL_ADD_PERMISSIONS_PROCEDURE_STR =
            "{call " + ADD_TABLE_PERMISSIONS_STORED_PROC_NAME + "(?,?,?)}";

    public static final String CALL_REMOVE_PERMISSIONS_PROCEDURE_STR =
            "{call " + REMOVE_TABLE_PERMISSIONS_STORED_PROC_NAME + "(?,?,?)}";

    /*
    Constants based on error messages returned by the stored procedures.
    */

    public static final String EDP_USER_DNE_MSG = "Given EDP User does not exist, ensure the proper casing is used";
    /**
     * The switches compare these texts with String.equals, so the procedure's text must match
     * exactly, including casing and punctuation; any other wording falls to the default branch and
     * is reported as a generic failure.
     */
    public static final String INVALID_SCHEMA_MSG = "Invalid schema name provided";
    public static final String SAME_PWD_PROVIDED_MSG =
            "The provided password cannot be the same as the existing password for this user";
    public static final String SCHEMA_DNE_MSG =
            "The given schema does not exist, ensure proper casing is used";
    public static final String SCHEMA_PERMISSIONS_IN_USE_MSG = "User has schema-wide permissions present";
    public static final String TABLE_NOT_FOUND_MSG =
            "The given table does not exist in the provided schema, ensure proper casing is used";
    /**
     * These are compared against the Result column; any other value, null included, is logged as
     * unexpected and treated as a failure.
     */
    public static final String SUCCESS_TITLE = "Success";
    public static final String ERROR_TITLE = "Error";

    private static final Logger LOG = LoggerFactory.getLogger(EdpApiServiceImpl.class);
    /**
     * One digest per instance, used only inside the synchronized getHashedPassword.
     */
    private final MessageDigest md;
    private final DataSourceManager primaryDataSourceManager;

    /**
     * Takes the primary data source manager from the global DataConfiguration when constructed,
     * and throws NoSuchAlgorithmException if the platform offers no SHA-1.
     */
    public EdpApiServiceImpl() throws NoSuchAlgorithmException {
        this.md = MessageDigest.getInstance("SHA-1");
        DataConfiguration dataConfiguration = ConfigurationFactory.getConfiguration(DataConfiguration.class);
        this.primaryDataSourceManager = dataConfiguration.getPrimaryDataSourceManager();
    }

    /*
    Used for testing, as the primary data source manager comes from a static method call, which makes mocking directly
    difficult.
    */
    @VisibleForTesting
    EdpApiServiceImpl(DataSourceManager primaryDataSourceManager) throws NoSuchAlgorithmException {
        this.md = MessageDigest.getInstance("SHA-1");
        this.primaryDataSourceManager = primaryDataSourceManager;
    }

    /**
     * Fresh references for each call keep concurrent callers from seeing each other's Result and
     * Message.
     */
    @Override
    public void updatePassword(String username, String password) throws EdpApiException {
        updatePassword(
                username,
                password,
                new AtomicReference<>(),
                new AtomicReference<>()
        );
    }

    @Override
    public void adjustTablePermissions(EdpApiType apiType, String username, String schema, List<String> tables) throws EdpApiException {
        adjustTablePermissions(
                apiType,
                username,
                schema,
                tables,
                new AtomicReference<>(),
                new AtomicReference<>()
        );
    }

    /*
    Procedure setEDPPassword takes in a hash of the password and takes in the user for which you wish to change the
    password. It will return a result set where the first row of
    the result set will have two columns - the first column's label is 'Result' and the second column's label is
    'Message'. A value of 'Success' in the result column specifies that the change of the password has succeeded,
    while a value of 'Error' specifies that an error has occurred. The message column returns additional details as
    to the error, if applicable
    */
    @VisibleForTesting
    void updatePassword(String username, String password, AtomicReference<String> resultTitle, AtomicReference<String> resultMessage) throws EdpApiException {
        // Hashing runs before the try block, so a null password throws NullPointerException
        // directly instead of an EdpApiException.
        String hashedPassword = getHashedPassword(password);
        try {
            // Any exception thrown here, including the RuntimeException for a missing or empty
            // result set, is logged and rethrown as PASSWORD_UPDATE_FAILED, so resultTitle is read
            // below only after the procedure has set it.
            primaryDataSourceManager.getTransactionManager().workInTransaction(conn ->
                    callStoredProcedure(
                            conn,
                            CALL_CHANGE_PASSWORD_PROCEDURE_STR,
                            CHANGE_PASSWORD_STORED_PROC_NAME,
                            resultTitle,
                            resultMessage,
                            username,
                            hashedPassword
                    )
            );
        } catch (Exception e) {
            LOG.error(
                    "Error occurred while calling {} procedure",
                    CHANGE_PASSWORD_STORED_PROC_NAME,
                    e
            );
            throw new EdpApiException(
                    EdpApiResponseMessage.PASSWORD_UPDATE_FAILED,
                    username
            );
        }

        if (ERROR_TITLE.equals(resultTitle.get())) {
            // String.valueOf turns a null message into the text "null", so the switch cannot throw
            // and a null message goes to the default branch.
            switch (String.valueOf(resultMessage.get())) {
                case SAME_PWD_PROVIDED_MSG:
                    throw new EdpApiException(
                            EdpApiResponseMessage.PASSWORD_SAME_AS_CURRENT,
                            username
                    );
                case EDP_USER_DNE_MSG:
                    throw new EdpApiException(
                            EdpApiResponseMessage.INVALID_EDP_USER,
                            username
                    );
                default:
                    LOG.error(
                            "Error returned from {} procedure. Error message was [{}]",
                            CHANGE_PASSWORD_STORED_PROC_NAME,
                            resultMessage.get()
                    );
                    throw new EdpApiException(
                            EdpApiResponseMessage.PASSWORD_UPDATE_FAILED,
                            username
                    );
            }
        } else if (!SUCCESS_TITLE.equals(resultTitle.get())) {
            // Reached when Result is neither Error nor Success, for example null when the column
            // held SQL NULL; both values are logged for diagnosis.
            LOG.error(
                    "The result from {} was unexpected. Result=[{}], Message=[{}]",
                    CHANGE_PASSWORD_STORED_PROC_NAME,
                    resultTitle.get(),
                    resultMessage.get()
            );
            throw new EdpApiException(
                    EdpApiResponseMessage.PASSWORD_UPDATE_FAILED,
                    username
            );
        }
    }

    // Add or remove table-level permissions for each table in the list
    // Tables that are missing or fail for other reasons are skipped so the rest of the tables can still be updated
    // The tables that failed are reported in the thrown exception
    void adjustTablePermissions(EdpApiType apiType, String username, String schema, List<String> tables, AtomicReference<String> resultTitle, AtomicReference<String> resultMessage) throws EdpApiException {
        // A null apiType also fails both comparisons, so it is rejected here before
        // getStoredProcString could dereference it.
        if (apiType != EdpApiType.ADD_TABLE_PERMISSIONS && apiType != EdpApiType.REMOVE_TABLE_PERMISSIONS) {
            LOG.error("Invalid EDP API Type " + apiType + " used for table permissions update");
            throw new EdpApiException(
                    EdpApiResponseMessage.PERMISSIONS_UPDATE_FAILED,
                    username
            );
        }

        // Track all tables that still failed after continuing through with adding and removing permissions
        List<String> failedTablePermissions = new ArrayList<>();
        // An empty list runs no procedure and returns normally. Each table gets its own
        // workInTransaction call, so when a later table ends the method, the calls for earlier
        // tables have already run.
        for (String table : tables) {
            try {
                // The same two references are reused for every table. callStoredProcedure sets
                // both on each successful call, and any exception leaves the method, so the checks
                // below never see a previous table's values.
                primaryDataSourceManager.getTransactionManager().workInTransaction(conn ->
                        callStoredProcedure(
                                conn,
                                apiType.getStoredProcString(),
                                apiType.getProcedureName(),
                                resultTitle,
                                resultMessage,
                                username,
                                schema,
                                table
                        )
                );
            } catch (Exception e) {
                // Unlike per-table errors, an exception here ends the whole loop and leaves later
                // tables unprocessed.
                LOG.error("Error occurred while calling " + apiType.getProcedureName(), e);
                throw new EdpApiException(
                        EdpApiResponseMessage.PERMISSIONS_UPDATE_FAILED,
                        username
                );
            }

            if (ERROR_TITLE.equals(resultTitle.get())) {
                // User and schema errors apply to every table, so they end the method at once
                // instead of being collected.
                switch (String.valueOf(resultMessage.get())) {
                    case EDP_USER_DNE_MSG:
                        throw new EdpApiException(
                                EdpApiResponseMessage.INVALID_EDP_USER,
                                username
                        );
                    case SCHEMA_PERMISSIONS_IN_USE_MSG:
                        throw new EdpApiException(
                                EdpApiResponseMessage.SCHEMA_WIDE_PERMISSIONS_IN_USE,
                                username
                        );
                    case INVALID_SCHEMA_MSG:
                    case SCHEMA_DNE_MSG:
                        throw new EdpApiException(
                                EdpApiResponseMessage.INVALID_SCHEMA_NAME,
                                username
                        );
                    // A missing table is recorded and the loop moves on to the next table.
                    case TABLE_NOT_FOUND_MSG:
                        LOG.error("Table [{}] not found when calling " + apiType.getProcedureName(), table);
                        failedTablePermissions.add(table);
                        break;
                    default:
                        LOG.error(
                                "Error returned from {}. Error message was [{}]",
                                apiType.getProcedureName(),
                                resultMessage.get()
                        );
                        failedTablePermissions.add(table);
                        break;
                }
            } else if (!SUCCESS_TITLE.equals(resultTitle.get())) {
                LOG.error(
                        "The result from {} was unexpected. Result=[{}], Message=[{}]",
                        apiType.getProcedureName(),
                        resultTitle.get(),
                        resultMessage.get()
                );
                // An unexpected result counts as a failure for this table only, and the loop
                // continues.
                failedTablePermissions.add(table);
            }
        }

        // Evaluate failed table permissions now that we continued through each table
        if (!failedTablePermissions.isEmpty() && failedTablePermissions.size() == tables.size()) {
            // With tables A, B and C where only B fails, the list holds [B] and 1 == 3 is false,
            // so PARTIAL_TABLE_PERMISSION_FAILURE reports "B". If all three fail, 3 == 3 holds and
            // ALL_TABLE_UPDATES_FAILED is thrown. The isEmpty test keeps an empty table list from
            // matching 0 == 0.
            throw new EdpApiException(
                    EdpApiResponseMessage.ALL_TABLE_UPDATES_FAILED,
                    username
            );
        } else if (!failedTablePermissions.isEmpty()) {
            // Failed table names are joined with a comma and a space in the order they were tried,
            // for example "B, D".
            throw new EdpApiException(
                    EdpApiResponseMessage.PARTIAL_TABLE_PERMISSION_FAILURE,
                    username,
                    String.join(", ", failedTablePermissions)
            );
        }
    }

    // The shared MessageDigest is not thread-safe, so hashing is serialized
    private synchronized String getHashedPassword(String password) {
        // digest completes and resets the MessageDigest, so the next call hashes the 20-byte
        // result afresh, giving SHA-1 of SHA-1 of the UTF-8 password.
        byte[] bytes = md.digest(password.getBytes(StandardCharsets.UTF_8));
        bytes = md.digest(bytes);
        // Uppercase hex of 20 bytes is 40 characters, and the leading '*' makes the value 41
        // characters long.
        return '*' + Hex.encodeHexString(bytes, false);
    }

    /**
     * Binds params as strings to placeholders 1 to n in order, runs the call, and copies the
     * Result and Message columns of the first row only, so the number of params must match the
     * placeholders in callProcedureString.
     */
    @VisibleForTesting
    void callStoredProcedure(Connection conn, String callProcedureString, String procedureName, AtomicReference<String> resultTitle, AtomicReference<String> resultMessage, String ...params) throws SQLException {
        // Try-with-resources closes the statement, but the connection stays open for the
        // transaction that supplied it.
        try (
                CallableStatement statement = conn.prepareCall(callProcedureString)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            statement.execute();
            try (ResultSet resultSet = statement.getResultSet()) {
                // getResultSet returns null when the first result is an update count or when there
                // is no result. That case and an empty result set both raise RuntimeException,
                // which the callers turn into a generic update failure.
                if (resultSet == null) {
                    throw new RuntimeException(procedureName + " unexpectedly returned no result sets");
                } else if (!resultSet.next()) {
                    throw new RuntimeException(procedureName + " returned a result set with no rows");
                } else {
                    resultTitle.set(resultSet.getString("Result"));
                    resultMessage.set(resultSet.getString("Message"));
                }
            }
        }
    }
}
