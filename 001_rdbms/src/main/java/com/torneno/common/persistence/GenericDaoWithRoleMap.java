package com.torneno.common.persistence;

import com.torneno.common.query.Query;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Persistence of entities whose access is granted through a role map. The read methods fill in
 * the current user's role on each entity; the methods with a required role return only the
 * entities on which the user holds that role or a more permissive one (every entity for a system
 * administrator).
 */
public interface GenericDaoWithRoleMap<T, I> extends GenericDao<T, I> {
  /**
   * Creates the entity if it has no id, updates it otherwise; its role map is left as stored.
   */
  T createOrUpdate(T o);

  List<T> getWithContext(Set<I> ids);

  List<T> getAllWithContext();

  /**
   * The insertion order of ascendingRoles ranks the roles. That ranking decides which roles are at
   * least as permissive as requiredRole.
   */
  List<T> getAllWithContext(Role requiredRole, LinkedHashSet<Role> ascendingRoles, PagingInfo pagingInfo);

  /**
   * Each row holds only the propertyNames values, in that order, for the entities whose uuid is
   * given.
   */
  PropertiesSubset getColumnsByUuid(Role requiredRole, LinkedHashSet<Role> ascendingRoles, Set<String> uuids,
    PagingInfo pagingInfo, List<String> propertyNames);

  PropertiesSubset query(Role requiredRole, LinkedHashSet<Role> ascendingRoles, Query query);

  /**
   * createOrUpdate leaves the role map as stored, so role changes go through this method.
   */
  EntityRoleMapUpdateResult setRoleMap(T o, RoleMap roleMap);
}
