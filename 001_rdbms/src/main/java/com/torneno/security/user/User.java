/*
 * Maps a user row holding a generated id, a uuid and a username.
 */
package com.torneno.security.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user account, kept by the primary data source.
 */
@Entity
@Table(name = "app_user")
public class User {
  @Id
  @GeneratedValue
  private Long id;

  @Column(name = "uuid")
  private String uuid;

  @Column(name = "username")
  private String username;

  /**
   * No-arg constructor for JPA to build loaded instances.
   */
  protected User() {
  }

  /**
   * The id stays null here; it is generated when the user is persisted.
   */
  public User(String uuid, String username) {
    this.uuid = uuid;
    this.username = username;
  }

  /**
   * Null until the entity has been persisted and given an id.
   */
  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getUsername() {
    return username;
  }
}
