package com.torneno.security.user;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The landing page of a group, kept by the primary data source.
 */
@Entity
@Table(name = "group_landing_page")
public class GroupLandingPage {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
