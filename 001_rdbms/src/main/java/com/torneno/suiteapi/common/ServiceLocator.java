package com.torneno.suiteapi.common;

import com.torneno.security.auth.SecurityContext;
import com.torneno.type.refs.UserRef;

import java.util.Collections;

/**
 * Hands out service contexts.
 */
public final class ServiceLocator {
  /** Username of the context the system uses for its own work. */
  private static final String ADMINISTRATOR_USERNAME = "Administrator";

  /**
   * This is built once and shared by every caller. Its user has no id or uuid, only the username.
   */
  private static final ServiceContext ADMINISTRATOR_SERVICE_CONTEXT = new ServiceContext(
    new SecurityContext(new UserRef(null, null, ADMINISTRATOR_USERNAME), Collections.<String>emptySet(), true));

  private ServiceLocator() {
  }

  /**
   * @return a context with system administrator rights, for work the system does on its own
   */
  public static ServiceContext getAdministratorServiceContext() {
    return ADMINISTRATOR_SERVICE_CONTEXT;
  }
}
