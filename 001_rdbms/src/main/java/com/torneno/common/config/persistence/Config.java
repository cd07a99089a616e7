package com.torneno.common.config.persistence;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored configuration entry, kept by the primary data source.
 */
@Entity
@Table(name = "config")
public class Config {
  /**
   * Generated on save; no other column is mapped by this class.
   */
  @Id
  @GeneratedValue
  private Long id;
}
