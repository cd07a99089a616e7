package com.torneno.security.auth.rememberme;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A remember-me sign-in token, kept by the primary data source.
 */
@Entity
@Table(name = "remember_me_token")
public class RememberMeToken {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
