package com.torneno.embedded;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A style of an embedded interface theme, kept by the primary data source.
 */
@Entity
@Table(name = "embedded_sail_style")
public class EmbeddedSailStyle {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
