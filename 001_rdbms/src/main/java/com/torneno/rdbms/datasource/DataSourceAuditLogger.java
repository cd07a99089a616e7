/*
 * Writes admin-console audit entries for a data source's create, delete and update, one entry per
 * property, under a namespace made of NAMESPACE_PREFIX plus the data source name. Create and
 * delete each write all five properties unconditionally. Update runs five per-property checks in a
 * fixed order and writes only those whose old and new values differ. The password is never written
 * in clear text: every password entry uses AUDIT_MASKED_TAG, and the update check decrypts both
 * stored values through the EncryptionService to decide whether to log.
 */
package com.torneno.rdbms.datasource;

import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Objects;

public class DataSourceAuditLogger {

    static final String AUDIT_CREATED_TAG = "<created>";
    static final String AUDIT_MASKED_TAG = "<masked>";
    static final String AUDIT_REMOVED_TAG = "<removed>";
    static final String NAMESPACE_PREFIX = "conf.data.datasources.";
    static final String NAME_PROP = "name";
    static final String TYPE_PROP = "type";
    static final String CONNECTION_URL_PROP = "connectionUrl";
    static final String USERNAME_PROP = "username";
    static final String PASSWORD_PROP = "password";

    private final AdminConsoleAuditLogger adminConsoleAuditLogger;
    private final EncryptionService encryptionService;

    public DataSourceAuditLogger(AdminConsoleAuditLogger adminConsoleAuditLogger, EncryptionService encryptionService) {
        this.adminConsoleAuditLogger = adminConsoleAuditLogger;
        this.encryptionService = encryptionService;
    }

    public void logForCreate(DataSourceInfo dataSourceInfo) {
        String identifier = dataSourceInfo.getName();
        // For a data source named "sales" the namespace is "conf.data.datasources.sales"; a null
        // name gives "conf.data.datasources.null" through string concatenation.
        String namespace =  NAMESPACE_PREFIX + identifier;
        // Create passes the created tag as the third argument and the real value as the fourth;
        // logForDelete reverses this, putting the real value third and the removed tag fourth.
        adminConsoleAuditLogger.log(namespace, NAME_PROP, AUDIT_CREATED_TAG, identifier);
        adminConsoleAuditLogger.log(namespace, TYPE_PROP, AUDIT_CREATED_TAG, dataSourceInfo.getType());
        adminConsoleAuditLogger.log(namespace, CONNECTION_URL_PROP, AUDIT_CREATED_TAG, dataSourceInfo.getConnectionUrl());
        adminConsoleAuditLogger.log(namespace, USERNAME_PROP, AUDIT_CREATED_TAG, dataSourceInfo.getUsername());
        // Only the mask tag is logged for the password, so the stored value never reaches the
        // audit log.
        adminConsoleAuditLogger.log(namespace, PASSWORD_PROP, AUDIT_CREATED_TAG, AUDIT_MASKED_TAG);
    }

    public void logForDelete(DataSourceInfo dataSourceInfo) {
        String identifier = dataSourceInfo.getName();
        String namespace =  NAMESPACE_PREFIX + identifier;
        adminConsoleAuditLogger.log(namespace, NAME_PROP, identifier, AUDIT_REMOVED_TAG);
        adminConsoleAuditLogger.log(namespace, TYPE_PROP, dataSourceInfo.getType(), AUDIT_REMOVED_TAG);
        adminConsoleAuditLogger.log(namespace, CONNECTION_URL_PROP, dataSourceInfo.getConnectionUrl(), AUDIT_REMOVED_TAG);
        adminConsoleAuditLogger.log(namespace, USERNAME_PROP, dataSourceInfo.getUsername(), AUDIT_REMOVED_TAG);
        adminConsoleAuditLogger.log(namespace, PASSWORD_PROP, AUDIT_MASKED_TAG, AUDIT_REMOVED_TAG);
    }

    /**
     * Each helper compares one property and logs only that property, so an update that changes
     * nothing writes no entries.
     */
    public void logForUpdate(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        logUpdatedNameIfDifferent(oldDataSourceInfo, newDataSourceInfo);
        logUpdatedTypeIfDifferent(oldDataSourceInfo, newDataSourceInfo);
        logUpdatedConnectionUrlIfDifferent(oldDataSourceInfo, newDataSourceInfo);
        logUpdatedUsernameIfDifferent(oldDataSourceInfo, newDataSourceInfo);
        logUpdatedPasswordIfDifferent(oldDataSourceInfo, newDataSourceInfo);
    }

    private void logUpdatedNameIfDifferent(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        String identifier = oldDataSourceInfo.getName();
        // The namespace comes from the old name even when the name changes, so a rename and every
        // other change logged in the same update are filed under the old name.
        String namespace =  NAMESPACE_PREFIX + identifier;
        // Objects.equals treats two nulls as equal and does not throw on a single null, so null to
        // null writes nothing while null to "x" is logged.
        if (!Objects.equals(identifier, newDataSourceInfo.getName())) {
            adminConsoleAuditLogger.log(namespace, NAME_PROP, identifier, newDataSourceInfo.getName());
        }
    }

    private void logUpdatedTypeIfDifferent(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        String namespace =  NAMESPACE_PREFIX + oldDataSourceInfo.getName();
        if (!Objects.equals(oldDataSourceInfo.getType(), newDataSourceInfo.getType())) {
            adminConsoleAuditLogger.log(namespace, TYPE_PROP, oldDataSourceInfo.getType(), newDataSourceInfo.getType());
        }
    }

    private void logUpdatedConnectionUrlIfDifferent(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        String namespace =  NAMESPACE_PREFIX + oldDataSourceInfo.getName();
        if (!Objects.equals(oldDataSourceInfo.getConnectionUrl(), newDataSourceInfo.getConnectionUrl())) {
            adminConsoleAuditLogger.log(namespace, CONNECTION_URL_PROP, oldDataSourceInfo.getConnectionUrl(),
                    newDataSourceInfo.getConnectionUrl());
        }
    }

    private void logUpdatedUsernameIfDifferent(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        String namespace =  NAMESPACE_PREFIX + oldDataSourceInfo.getName();
        if (!Objects.equals(oldDataSourceInfo.getUsername(), newDataSourceInfo.getUsername())) {
            adminConsoleAuditLogger.log(namespace, USERNAME_PROP, oldDataSourceInfo.getUsername(),
                    newDataSourceInfo.getUsername());
        }
    }

    private void logUpdatedPasswordIfDifferent(DataSourceInfo oldDataSourceInfo, DataSourceInfo newDataSourceInfo) {
        String namespace =  NAMESPACE_PREFIX + oldDataSourceInfo.getName();

        TypedValue oldEncryptedPasswordTypedValue = new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, oldDataSourceInfo.getPassword());
        TypedValue newEncryptedPasswordTypedValue = new TypedValue(AppianTypeLong.ENCRYPTED_TEXT, newDataSourceInfo.getPassword());

        // The comparison is on decrypted text, so two stored values that differ as ciphertext but
        // decrypt to the same password produce no entry. An exception from decrypt propagates out
        // of logForUpdate after the name, type, URL and username entries have already been
        // written.
        if (!Objects.equals(encryptionService.decrypt(oldEncryptedPasswordTypedValue), encryptionService.decrypt(newEncryptedPasswordTypedValue))) {
            // Both sides are masked, so the entry records only that the password changed.
            adminConsoleAuditLogger.log(namespace, PASSWORD_PROP, AUDIT_MASKED_TAG, AUDIT_MASKED_TAG);
        }
    }
}
