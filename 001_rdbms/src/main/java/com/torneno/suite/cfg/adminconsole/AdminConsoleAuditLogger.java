package com.torneno.suite.cfg.adminconsole;

import com.torneno.security.auth.SecurityContextProvider;

import org.apache.log4j.Logger;

/**
 * Writes one audit entry per changed setting of the administration console: who changed which
 * property of which namespace, from what to what.
 */
public class AdminConsoleAuditLogger {

  /**
   * Audit output goes to the logger named after this class, so its routing is set on that logger.
   */
  private static final Logger AUDIT_LOG = Logger.getLogger(AdminConsoleAuditLogger.class);

  private final SecurityContextProvider securityContextProvider;

  public AdminConsoleAuditLogger(SecurityContextProvider securityContextProvider) {
    this.securityContextProvider = securityContextProvider;
  }

  /**
   * This needs a current security context. Brackets make empty values visible: "" is written as
   * [].
   */
  public void log(String namespace, String property, Object oldValue, Object newValue) {
    AUDIT_LOG.info(securityContextProvider.get().getName() + " changed " + namespace + "." + property
        + " from [" + oldValue + "] to [" + newValue + "]");
  }
}
