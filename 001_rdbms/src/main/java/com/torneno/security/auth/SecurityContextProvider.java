package com.torneno.security.auth;

/**
 * Supplies the security context of the caller.
 */
public interface SecurityContextProvider {
  /**
   * Callers here treat a null result as no caller.
   */
  SecurityContext get();
}
