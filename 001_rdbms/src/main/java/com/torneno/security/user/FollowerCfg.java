package com.torneno.security.user;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's follow configuration, kept by the primary data source.
 */
@Entity
@Table(name = "follower_cfg")
public class FollowerCfg {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
