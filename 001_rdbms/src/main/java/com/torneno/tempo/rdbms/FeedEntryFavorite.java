package com.torneno.tempo.rdbms;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A feed entry marked as a favorite, kept by the primary data source.
 */
@Entity
@Table(name = "feed_entry_favorite")
public class FeedEntryFavorite {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
