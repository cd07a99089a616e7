package com.torneno.tempo.rdbms;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A subscription to a feed, kept by the primary data source.
 */
@Entity
@Table(name = "feed_subscription")
public class FeedSubscription {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
