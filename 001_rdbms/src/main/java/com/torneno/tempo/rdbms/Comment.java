package com.torneno.tempo.rdbms;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A comment on a feed entry, kept by the primary data source.
 */
@Entity
@Table(name = "feed_comment")
public class Comment {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
