package com.torneno.object.quickapps.backend;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The configuration of a quick application field, kept by the primary data source.
 */
@Entity
@Table(name = "quick_app_field_config")
public class QuickAppFieldConfig {
  /**
   * Generated by the persistence provider on first persist, null before it.
   */
  @Id
  @GeneratedValue
  private Long id;
}
