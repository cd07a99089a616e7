/*
 * JPA entity for the role-map DAO tests. It stores a uuid, a name and a list of role-map entries
 * in its own table, with the entries linked through a join table. The HasRoleMap methods convert
 * between that list and a RoleMap. The DAO reports the caller's role on a document through
 * setUserRoleName, into a field that is not persisted. Every instance returns the same static role
 * ordering.
 */
package com.torneno.rdbms.hb;

import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/** Test entity with a role map (tables test_role_mapped_doc and test_role_mapped_doc_entry). */
@Entity
@Table(name = "test_role_mapped_doc")
public class RoleMappedDoc implements HasRoleMap {
  /** The roles of documents, least permissive first; set by the test. */
  static LinkedHashSet<Role> roles = new LinkedHashSet<Role>();

  @Id
  @GeneratedValue
  private Long id;
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "name")
  private String name;
  /**
   * CascadeType.ALL carries persist, merge and remove from a document to its entries. The tests
   * pass new RoleMapEntry objects and save only the document.
   */
  @OneToMany(cascade = CascadeType.ALL)
  @JoinTable(name = "test_role_mapped_doc_entry", joinColumns = @JoinColumn(name = "doc_id"),
    inverseJoinColumns = @JoinColumn(name = "entry_id"))
  private List<RoleMapEntry> roleMapEntries;
  /**
   * Not a column. It stays null on a newly built document until setUserRoleName is called.
   */
  @Transient
  private String userRoleName;

  public RoleMappedDoc() {
  }

  /**
   * The entries are copied into a mutable ArrayList. Called with no entries, the list is empty,
   * not null.
   */
  public RoleMappedDoc(String uuid, String name, RoleMapEntry... entries) {
    this.uuid = uuid;
    this.name = name;
    this.roleMapEntries = new ArrayList<RoleMapEntry>(java.util.Arrays.asList(entries));
  }

  public Long getId() {
    return id;
  }

  public String getUserRoleName() {
    return userRoleName;
  }

  @Override
  public RoleMap getRoleMap() {
    // A null entry list yields a null map, not an empty one.
    return roleMapEntries == null ? null : new RoleMap(roleMapEntries);
  }

  @Override
  public void setRoleMap(RoleMap roleMap) {
    // Copies the entry references into a new list, so the field never is the RoleMap's own
    // collection. A null map clears the entries.
    roleMapEntries = roleMap == null ? null : new ArrayList<RoleMapEntry>(roleMap.getEntries());
  }

  @Override
  public void discardRoleMap() {
    // After this call getRoleMap returns null.
    roleMapEntries = null;
  }

  @Override
  public LinkedHashSet<Role> getRoles() {
    // Returns the shared static set itself, which each test's setup reassigns.
    return roles;
  }

  @Override
  public void setUserRoleName(String roleName) {
    this.userRoleName = roleName;
  }

  /**
   * Intentionally empty: this entity keeps no public flag.
   */
  @Override
  public void setPublic(boolean isPublic) {
  }
}
