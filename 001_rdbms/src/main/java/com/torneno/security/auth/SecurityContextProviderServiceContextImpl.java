/*
 * Adapts a ServiceContext to SecurityContextProvider, asking it for the security context on every
 * get call.
 */
package com.torneno.security.auth;

import com.torneno.suiteapi.common.ServiceContext;

/**
 * Provides the security context of a service context.
 */
public class SecurityContextProviderServiceContextImpl implements SecurityContextProvider {
  private final ServiceContext serviceContext;

  public SecurityContextProviderServiceContextImpl(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
  }

  @Override
  public SecurityContext get() {
    // Nothing is cached, so each call sees the service context's current value.
    return serviceContext.getSecurityContext();
  }
}
