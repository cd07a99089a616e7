package com.torneno.security.audit;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;

/**
 * Base of the entity listeners that need the caller's security context. The caller sets the
 * provider on this thread before the listener runs and removes it afterwards.
 */
public abstract class SecurityContextAwareEntityListener {
  /**
   * Must be removed after use. A pooled thread would otherwise hand a later call the previous
   * caller's context.
   */
  public static final ThreadLocal<SecurityContextProvider> THREAD_LOCAL_SEC_CTX = new ThreadLocal<SecurityContextProvider>();

  /**
   * @return the security context of this thread's caller, or null if none is set
   */
  protected SecurityContext getSecurityContext() {
    SecurityContextProvider scp = THREAD_LOCAL_SEC_CTX.get();
    return scp == null ? null : scp.get();
  }
}
