package com.torneno.security.acl;

import com.google.common.base.Equivalence;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multiset;

import java.util.List;

/**
 * The role map of an object: its entries, each giving one role to users and groups.
 */
public class RoleMap {
  /**
   * Compares what the maps grant rather than entry identity, so the same map rebuilt from new
   * entry rows is equal.
   */
  private static final Equivalence<RoleMap> EQUAL_DATA = new Equivalence<RoleMap>() {
    @Override
    protected boolean doEquivalent(RoleMap a, RoleMap b) {
      return data(a).equals(data(b));
    }

    @Override
    protected int doHash(RoleMap roleMap) {
      return data(roleMap).hashCode();
    }
  };

  private final List<RoleMapEntry> entries;

  public RoleMap(List<RoleMapEntry> entries) {
    // Keeps the given list itself, so later changes to that list show through.
    this.entries = entries;
  }

  public List<RoleMapEntry> getEntries() {
    return entries;
  }

  /**
   * @return an equivalence under which two role maps are equal when their entries give the same
   *         roles to the same users and groups, in any order
   */
  public static Equivalence<RoleMap> equalDataCheck() {
    return EQUAL_DATA;
  }

  private static Multiset<List<Object>> data(RoleMap roleMap) {
    Multiset<List<Object>> data = HashMultiset.create();
    for (RoleMapEntry entry : roleMap.getEntries()) {
      // Each entry is keyed by role name and uuid sets, so entry ids and User or Group instances
      // don't matter. The multiset still counts a duplicated entry twice.
      data.add(ImmutableList.<Object>of(entry.getRole().getName(), entry.getUserUuids(), entry.getGroupUuids()));
    }
    return data;
  }
}
