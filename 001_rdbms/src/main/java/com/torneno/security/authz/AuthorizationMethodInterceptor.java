/*
 * Guards each intercepted call in a fixed order: resolve the action name, fetch the caller's
 * context, ask the provider, then either log and throw or proceed. All four collaborators are
 * fixed at construction and no state is kept between calls.
 */
package com.torneno.security.authz;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * Lets a method invocation proceed only when the authorization provider allows the caller's
 * security context the invocation's action; otherwise throws a SecurityException and the method
 * is not called.
 */
public class AuthorizationMethodInterceptor implements MethodInterceptor {
  /**
   * Refusals are logged at warn level before the exception is thrown.
   */
  private static final Logger LOG = Logger.getLogger(AuthorizationMethodInterceptor.class);

  private final AuthorizationProvider authorizationProvider;
  private final SecurityContextProvider securityContextProvider;
  /**
   * Fixed per interceptor and passed unchanged to every check, e.g. "dao-jdbc/Primary".
   */
  private final String namespace;
  private final ActionNameResolver actionNameResolver;

  public AuthorizationMethodInterceptor(AuthorizationProvider authorizationProvider,
    SecurityContextProvider securityContextProvider, String namespace, ActionNameResolver actionNameResolver) {
    this.authorizationProvider = authorizationProvider;
    this.securityContextProvider = securityContextProvider;
    this.namespace = namespace;
    this.actionNameResolver = actionNameResolver;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    String actionName = actionNameResolver.getActionName(invocation);
    // May be null; the provider decides what that means, and AppianAuthorizationProvider refuses
    // it.
    SecurityContext sc = securityContextProvider.get();
    if (!authorizationProvider.isAuthorized(sc, namespace, actionName)) {
      // The context is printed through its toString, or as "null" when absent.
      LOG.warn("Refused [" + namespace + "] " + actionName + " to " + sc);
      // SecurityException is unchecked, so it reaches callers without being declared; proceed is
      // never called.
      throw new SecurityException("Not authorized to perform " + actionName + " in " + namespace + ": " + sc);
    }
    // Whatever the target returns or throws passes through unchanged.
    return invocation.proceed();
  }
}
