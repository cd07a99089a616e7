package com.torneno.record.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The configuration of a record related action, kept by the primary data source.
 */
@Entity
@Table(name = "related_action_cfg")
public class RelatedActionCfg {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
