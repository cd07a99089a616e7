package com.torneno.webapi;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A past version of a web API, kept by the primary data source.
 */
@Entity
@Table(name = "web_api_historical_version")
public class WebApiHistoricalVersion {
  /**
   * Null until the entity is persisted; the persistence provider picks the generation strategy.
   */
  @Id
  @GeneratedValue
  private Long id;
}
