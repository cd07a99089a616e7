/*
 * Maps one role map entry to its table: a required role plus two many-to-many sets of users and
 * groups, each held in its own join table. RoleMap reads the role name and the uuid sets from each
 * entry when it compares maps, so these getters decide what counts as equal data.
 */
package com.torneno.security.acl;

import com.torneno.security.user.Group;
import com.torneno.security.user.User;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One entry of a role map: a role given to users and groups.
 */
@Entity
@Table(name = "role_map_entry")
public class RoleMapEntry {
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;

  /**
   * Required in both the mapping and the column, and RoleMap.data calls getRole().getName()
   * without a null check.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "role_id", nullable = false)
  private Role role;

  /**
   * The entry owns this association; rows of role_map_entry_user pair entry_id with user_id.
   */
  @ManyToMany
  @JoinTable(name = "role_map_entry_user", joinColumns = @JoinColumn(name = "entry_id"),
    inverseJoinColumns = @JoinColumn(name = "user_id"))
  private Set<User> users;

  @ManyToMany
  @JoinTable(name = "role_map_entry_group", joinColumns = @JoinColumn(name = "entry_id"),
    inverseJoinColumns = @JoinColumn(name = "group_id"))
  private Set<Group> groups;

  /**
   * No-arg constructor for JPA to build loaded instances.
   */
  protected RoleMapEntry() {
  }

  /**
   * The sets are stored as passed, not copied, so later changes the caller makes to them are seen
   * by this entry.
   */
  public RoleMapEntry(Role role, Set<User> users, Set<Group> groups) {
    this.role = role;
    this.users = users;
    this.groups = groups;
  }

  public Role getRole() {
    return role;
  }

  /**
   * Builds a new HashSet on each call, so callers may change it freely; users must be non-null.
   * Example: users with uuids "u1" and "u2" give {"u1", "u2"} in no fixed order.
   */
  public Set<String> getUserUuids() {
    Set<String> uuids = new HashSet<String>();
    for (User user : users) {
      uuids.add(user.getUuid());
    }
    return uuids;
  }

  public Set<String> getGroupUuids() {
    Set<String> uuids = new HashSet<String>();
    for (Group group : groups) {
      uuids.add(group.getUuid());
    }
    return uuids;
  }
}
