package com.torneno.security.audit;

import com.torneno.type.refs.UserRef;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * When an entity was created and last updated, and by which users (their ids).
 */
@Embeddable
public class AuditInfo {
  /**
   * Package-private so AuditInfoEntityListener can stamp these fields without setters.
   */
  @Column(name = "created_ts")
  Timestamp createdTs;

  @Column(name = "created_by")
  Long createdById;

  @Column(name = "updated_ts")
  Timestamp updatedTs;

  @Column(name = "updated_by")
  Long updatedById;

  public Timestamp getUpdatedTs() {
    return updatedTs;
  }

  /**
   * @return the user who last updated the entity, or null if none is recorded
   */
  public UserRef getUpdatedBy() {
    // Only the id is stored in this row, so the ref has no uuid or username.
    return updatedById == null ? null : new UserRef(updatedById, null, null);
  }
}
