package com.torneno.type.refs;

/**
 * Reference to a user: the id of its row in the primary data source, its uuid and its username.
 */
public class UserRef {
  private final Long id;
  private final String uuid;
  private final String username;

  /**
   * id and uuid may be null, as in the system's own administrator context.
   */
  public UserRef(Long id, String uuid, String username) {
    this.id = id;
    this.uuid = uuid;
    this.username = username;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public String toString() {
    return "UserRef[id=" + id + ", uuid=" + uuid + ", username=" + username + "]";
  }
}
