package com.torneno.security.changelog;

import com.torneno.security.acl.RoleMap;

/**
 * Whether setting an entity's role map changed it and, if it did, the role maps before and after.
 */
public class EntityRoleMapUpdateResult {
  /**
   * The two role maps mean something only when this is true; otherwise they may stay null.
   */
  private boolean hasUpdated;
  private RoleMap previousRoleMap;
  private RoleMap newRoleMap;

  public void setHasUpdated(boolean hasUpdated) {
    this.hasUpdated = hasUpdated;
  }

  public void setPreviousRoleMap(RoleMap previousRoleMap) {
    this.previousRoleMap = previousRoleMap;
  }

  public void setNewRoleMap(RoleMap newRoleMap) {
    this.newRoleMap = newRoleMap;
  }
}
