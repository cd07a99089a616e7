package com.torneno.suiteapi.common;

import com.torneno.security.auth.SecurityContext;

/**
 * The context services run in: the security context of the caller they act for.
 */
public class ServiceContext {
  private final SecurityContext securityContext;

  /**
   * The security context is fixed for this object's lifetime.
   */
  public ServiceContext(SecurityContext securityContext) {
    this.securityContext = securityContext;
  }

  public SecurityContext getSecurityContext() {
    return securityContext;
  }
}
