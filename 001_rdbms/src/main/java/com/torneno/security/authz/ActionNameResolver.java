package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names the action a method invocation performs.
 */
public interface ActionNameResolver {
  /**
   * The returned name is the action the authorization provider is asked about.
   */
  String getActionName(MethodInvocation invocation);
}
