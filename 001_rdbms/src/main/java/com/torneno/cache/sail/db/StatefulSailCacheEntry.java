package com.torneno.cache.sail.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored entry of the stateful interface cache, kept by the primary data source.
 */
@Entity
@Table(name = "stateful_sail_cache_entry")
public class StatefulSailCacheEntry {
  /**
   * Generated on save; no other column is mapped by this class.
   */
  @Id
  @GeneratedValue
  private Long id;
}
