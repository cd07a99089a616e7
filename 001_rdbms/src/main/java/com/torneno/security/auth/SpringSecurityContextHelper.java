package com.torneno.security.auth;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The security context of the signed-in caller of the current web request, as the sign-in put it on
 * the request.
 */
public final class SpringSecurityContextHelper {
  /**
   * The request attribute the sign-in stores the caller's SecurityContext under.
   */
  public static final String REQUEST_ATTRIBUTE = SecurityContext.class.getName();

  private SpringSecurityContextHelper() {
  }

  /**
   * @return the caller's context; must run on a request thread
   */
  public static SecurityContext getCurrentSecurityContext() {
    // currentRequestAttributes throws IllegalStateException off a request thread. The result is
    // null when the sign-in stored no context.
    return (SecurityContext) RequestContextHolder.currentRequestAttributes()
        .getAttribute(REQUEST_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
  }
}
