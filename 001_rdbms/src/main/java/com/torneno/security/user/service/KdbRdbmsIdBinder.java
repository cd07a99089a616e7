package com.torneno.security.user.service;

import com.torneno.security.acl.RoleMap;
import com.google.common.collect.Lists;

/**
 * Binds role maps read from the primary data source to the form the rest of the system holds
 * them in. Users and groups carry the same ids on both sides, so the binding is a copy of the
 * entries, detached from the entity's own collection.
 */
public class KdbRdbmsIdBinder {

  /**
   * @return a role map with the same entries, or null for a null role map
   */
  public RoleMap bindRoleMapFromRdbmsToK(RoleMap roleMap) {
    // Null passes through unchanged, so callers must handle a null result.
    if (roleMap == null) {
      return null;
    }
    // The new list keeps changes to the returned map out of the entity's own collection. The
    // entries themselves are still shared.
    return new RoleMap(Lists.newArrayList(roleMap.getEntries()));
  }
}
