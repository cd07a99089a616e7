package com.torneno.security.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A group of users, kept by the primary data source.
 */
@Entity
@Table(name = "app_group")
public class Group {
  @Id
  @GeneratedValue
  private Long id;

  /**
   * Role maps compare groups by this uuid, not by the generated id.
   */
  @Column(name = "uuid")
  private String uuid;

  public String getUuid() {
    return uuid;
  }
}
