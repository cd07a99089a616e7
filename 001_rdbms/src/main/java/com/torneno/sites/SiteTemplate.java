package com.torneno.sites;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A site, kept by the primary data source.
 */
@Entity
@Table(name = "site_template")
public class SiteTemplate {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
