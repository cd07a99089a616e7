package com.torneno.webapi;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A web API, kept by the primary data source.
 */
@Entity
@Table(name = "web_api")
public class WebApi {
  /**
   * Null until the entity is persisted; the persistence provider picks the generation strategy.
   */
  @Id
  @GeneratedValue
  private Long id;
}
