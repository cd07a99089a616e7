package com.torneno.embedded;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A theme of embedded interfaces, kept by the primary data source.
 */
@Entity
@Table(name = "embedded_sail_theme")
public class EmbeddedSailTheme {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
