package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;

/**
 * Decides whether a caller may perform an action.
 */
public interface AuthorizationProvider {
  /**
   * @param securityContext the caller, null when there is none
   * @param namespace the group of actions, e.g. "dao-jdbc/Primary"
   * @param actionName the action, e.g. "com.torneno.rdbms.datasource.DataSourceDao.get"
   */
  boolean isAuthorized(SecurityContext securityContext, String namespace, String actionName);
}
