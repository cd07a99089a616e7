package com.torneno.tempo.rdbms;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A news feed, kept by the primary data source.
 */
@Entity
@Table(name = "feed")
public class Feed {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
