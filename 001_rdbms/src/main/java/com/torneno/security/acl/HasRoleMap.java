package com.torneno.security.acl;

import java.util.LinkedHashSet;

/**
 * An entity whose access is granted through a role map: its role map entries (mapped as the
 * collection property "roleMapEntries") give roles to users and groups.
 */
public interface HasRoleMap {
  /**
   * @return the role map made of the entity's entries, or null if the entity has none
   */
  RoleMap getRoleMap();

  /**
   * Sets the role map made of the entity's entries, the counterpart of getRoleMap. To save the
   * entity and keep the stored map, use discardRoleMap instead.
   */
  void setRoleMap(RoleMap roleMap);

  /**
   * Drops the role map from the entity so that saving the entity leaves the stored map as it is.
   */
  void discardRoleMap();

  /**
   * @return the roles that apply to the entity, from least to most permissive
   */
  LinkedHashSet<Role> getRoles();

  /**
   * Sets the name of the role the current user holds on the entity (not stored).
   */
  void setUserRoleName(String roleName);

  /**
   * Sets whether the entity is visible to everyone (not stored).
   */
  void setPublic(boolean isPublic);
}
