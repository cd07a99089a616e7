package com.torneno.security.acl;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A role a user or group can hold on an object, e.g. viewer or editor. Roles are equal when their
 * names are.
 */
@Entity
@Table(name = "app_role")
public class Role {
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;

  @Column(name = "name", nullable = false, unique = true)
  private String name;

  /**
   * For the persistence provider only.
   */
  protected Role() {
  }

  /**
   * @param roleNames names of the roles held
   * @param ascendingRoles the roles of the object, from least to most permissive
   * @return the most permissive of the object's roles whose name is held, or null if none is
   */
  public static Role calculateRole(Set<String> roleNames, Iterable<Role> ascendingRoles) {
    // Later roles overwrite earlier ones, so the last held role in ascending order wins. For
    // example, holding {viewer, editor} over [viewer, editor, owner] gives editor.
    Role result = null;
    for (Role role : ascendingRoles) {
      if (roleNames.contains(role.getName())) {
        result = role;
      }
    }
    return result;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // A role with a null name is never equal to anything, not even to itself.
    return o instanceof Role && name != null && name.equals(((Role) o).getName());
  }

  @Override
  public int hashCode() {
    // Matches equals: only the name counts.
    return name == null ? 0 : name.hashCode();
  }
}
