package com.torneno.security.user;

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

  public Long getId() {
    return id;
  }
}
