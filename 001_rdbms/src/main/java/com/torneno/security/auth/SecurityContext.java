package com.torneno.security.auth;

import com.torneno.type.refs.UserRef;

import java.util.Set;

/**
 * Who is calling: the user, the groups the user belongs to and whether the user is a system
 * administrator.
 */
public class SecurityContext {
  private final UserRef userRef;
  private final Set<String> memberGroupUuids;
  private final boolean sysAdmin;

  /**
   * Any argument may be null. getName and getUserUuid then return null, but getMemberGroupUuids
   * returns the null as given.
   */
  public SecurityContext(UserRef userRef, Set<String> memberGroupUuids, boolean sysAdmin) {
    this.userRef = userRef;
    this.memberGroupUuids = memberGroupUuids;
    this.sysAdmin = sysAdmin;
  }

  /**
   * @return the username of the caller, or null when the context has no user
   */
  public String getName() {
    return userRef == null ? null : userRef.getUsername();
  }

  public UserRef getUserRef() {
    return userRef;
  }

  public String getUserUuid() {
    return userRef == null ? null : userRef.getUuid();
  }

  public Set<String> getMemberGroupUuids() {
    return memberGroupUuids;
  }

  public boolean isSysAdmin() {
    return sysAdmin;
  }

  @Override
  public String toString() {
    // Appears in the authorization refusal log and exception messages.
    return "SecurityContext[user=" + userRef + ", groups=" + memberGroupUuids + ", sysAdmin=" + sysAdmin + "]";
  }
}
