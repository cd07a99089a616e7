package com.torneno.tempo.rdbms;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An object linked from a feed entry, kept by the primary data source.
 */
@Entity
@Table(name = "feed_entry_linked_object")
public class FeedEntryLinkedObject {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
