package com.torneno.security.acl;

import java.util.List;

/**
 * The role map of an object: its entries, each giving one role to users and groups.
 */
public class RoleMap {
  private final List<RoleMapEntry> entries;

  public RoleMap(List<RoleMapEntry> entries) {
    this.entries = entries;
  }

  public List<RoleMapEntry> getEntries() {
    return entries;
  }

  @Override
  public String toString() {
    return "RoleMap" + entries;
  }
}
