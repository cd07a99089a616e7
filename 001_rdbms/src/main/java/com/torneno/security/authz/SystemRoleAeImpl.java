package com.torneno.security.authz;

/**
 * System roles, each held by the members of one system group.
 */
public enum SystemRoleAeImpl {
  /**
   * The group uuid is a constant in code, so it is the same in every installation.
   */
  DATABASE_ADMINISTRATOR("SYSTEM_GROUP_DATABASE_ADMINISTRATORS");

  private final String groupUuid;

  SystemRoleAeImpl(String groupUuid) {
    this.groupUuid = groupUuid;
  }

  /**
   * The uuid of the group whose members hold this role.
   */
  public String getGroupUuid() {
    return groupUuid;
  }
}
