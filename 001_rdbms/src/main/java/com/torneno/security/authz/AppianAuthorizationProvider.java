package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;

/**
 * Allows system administrators every action, and other callers every action when they are signed
 * in as a user. A missing context, or one with neither a user nor administrator rights, is refused.
 */
public class AppianAuthorizationProvider implements AuthorizationProvider {

  @Override
  public boolean isAuthorized(SecurityContext securityContext, String namespace, String actionName) {
    // The namespace and action name are not consulted; only the caller decides the outcome.
    if (securityContext == null) {
      return false;
    }
    if (securityContext.isSysAdmin()) {
      return true;
    }
    return securityContext.getUserRef() != null;
  }
}
