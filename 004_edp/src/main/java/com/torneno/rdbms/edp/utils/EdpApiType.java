/*
 * Describes the three stored-procedure operations the API can run. Each one carries the procedure
 * name, the JDBC call string, the success text, and the audit event name and product metric key
 * used when the call succeeds.
 */
package com.torneno.rdbms.edp.utils;

public enum EdpApiType {
  /**
   * The call has three placeholders, and the success template fills tables, schema and user in
   * that order.
   */
  ADD_TABLE_PERMISSIONS("AppianProcess.addTablePermissions", "{call AppianProcess.addTablePermissions(?,?,?)}", 
          "Access to tables [%s] on schema [%s] granted to user [%s]", "Add Table Permissions", "cloudDbManagement.edpPermissionsApi.add.success"), 
  /**
   * The call has two placeholders, and the success text has no %s, so it needs no arguments.
   */
  CHANGE_PASSWORD("AppianProcess.setEDPPassword", "{call AppianProcess.setEDPPassword(?,?)}", 
          "User password successfully updated.", "Credential Update", "cloudDbManagement.edpUpdateApi.success"), 
  REMOVE_TABLE_PERMISSIONS("AppianProcess.removeTablePermissions", "{call AppianProcess.removeTablePermissions(?,?,?)}", 
          "Access to tables [%s] on schema [%s] removed from user [%s]", "Remove Table Permissions", "cloudDbManagement.edpPermissionsApi.remove.success");

  private final String procedureName;
  private final String storedProcString;
  private final String successMessage;
  private final String eventName;
  private final String productMetricKey;
  
  /**
   * The event names and metric keys equal the constants in EdpApiAuditLogger, and logSuccess reads
   * them through this enum.
   */
  EdpApiType(String procedureName, String storedProcString, String successMessage, String eventName, String productMetricKey) {
    this.procedureName = procedureName;
    this.storedProcString = storedProcString;
    this.successMessage = successMessage;
    this.eventName = eventName;
    this.productMetricKey = productMetricKey;
  }

  public String getSuccessMessage() {
    return this.successMessage;
  }
  public String getStoredProcString() {
    return this.storedProcString;
  }
  public String getProcedureName() {
    return this.procedureName;
  }
  public String getEventName() {
    return this.eventName;
  }
  public String getProductMetricKey() {
    return this.productMetricKey;
  }
}
