package com.torneno.security.user;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's record follow configuration, kept by the primary data source.
 */
@Entity
@Table(name = "record_follower_cfg")
public class RecordFollowerCfg {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
