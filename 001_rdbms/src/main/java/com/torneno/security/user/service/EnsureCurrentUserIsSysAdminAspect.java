/*
 * Lets a call reach its target only when the provider returns a security context that reports a
 * system administrator. Otherwise it throws SecurityException naming the method, and
 * invocation.proceed() never runs.
 */
package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Refuses a call to a method marked {@link RequiresCurrentUserToBeSysAdmin} with a
 * SecurityException unless the current caller is a system administrator.
 */
public class EnsureCurrentUserIsSysAdminAspect implements MethodInterceptor {

  /**
   * RUNTIME retention keeps the mark readable by reflection while the program runs, and it may be
   * placed on methods only.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserToBeSysAdmin {
  }

  private final SecurityContextProvider securityContextProvider;

  public EnsureCurrentUserIsSysAdminAspect(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    SecurityContext sc = securityContextProvider.get();
    // A missing context is refused like a non-administrator; the null test comes first, so
    // isSysAdmin is never called on null.
    if (sc == null || !sc.isSysAdmin()) {
      // The message ends with the context's text, or "null" when there is none.
      throw new SecurityException("Only a system administrator may call " + invocation.getMethod().getName() + ": " + sc);
    }
    return invocation.proceed();
  }
}
