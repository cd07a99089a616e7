package com.torneno.security.audit;

import com.torneno.security.auth.SecurityContext;

import java.sql.Timestamp;

/**
 * Stamps the audit info of an entity (its getAuditInfo()/setAuditInfo(AuditInfo) property) with
 * the current time and the calling user. Entities without that property are left as they are.
 */
public class AuditInfoEntityListener extends SecurityContextAwareEntityListener {

  /**
   * On insert both the created and updated stamps are set, so a new row starts with identical
   * pairs.
   */
  public void prePersist(Object o) {
    AuditInfo auditInfo = getOrCreateAuditInfo(o);
    if (auditInfo == null) {
      return;
    }
    // One timestamp for all four fields, so createdTs equals updatedTs exactly after insert.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    // Null when no provider is set on this thread, the provider returns null, or the context has
    // no user; the stamps are still written, with a null user id.
    Long userId = getUserId();
    auditInfo.createdTs = now;
    auditInfo.createdById = userId;
    auditInfo.updatedTs = now;
    auditInfo.updatedById = userId;
  }

  /**
   * Only the updated pair changes; the created pair keeps what prePersist wrote.
   */
  public void preUpdate(Object o) {
    AuditInfo auditInfo = getOrCreateAuditInfo(o);
    if (auditInfo == null) {
      return;
    }
    auditInfo.updatedTs = new Timestamp(System.currentTimeMillis());
    auditInfo.updatedById = getUserId();
  }

  private Long getUserId() {
    SecurityContext sc = getSecurityContext();
    return (sc == null || sc.getUserRef() == null) ? null : sc.getUserRef().getId();
  }

  /**
   * getMethod sees only public methods, inherited ones included, so a non-public accessor counts
   * as missing.
   */
  private static AuditInfo getOrCreateAuditInfo(Object o) {
    try {
      AuditInfo auditInfo = (AuditInfo) o.getClass().getMethod("getAuditInfo").invoke(o);
      if (auditInfo == null) {
        auditInfo = new AuditInfo();
        // Attaches the new AuditInfo to the entity first, so the stamps written by the caller land
        // on the entity.
        o.getClass().getMethod("setAuditInfo", AuditInfo.class).invoke(o, auditInfo);
      }
      return auditInfo;
    } catch (NoSuchMethodException e) {
      // No getter, or a null value with no setter, means the entity is skipped rather than
      // failing.
      return null;
    } catch (ReflectiveOperationException e) {
      // Access or invocation failures stop the persist or update instead of silently leaving the
      // stamps unset.
      throw new IllegalStateException("Could not set the audit info of " + o.getClass().getName(), e);
    }
  }
}
