package com.torneno.security.external;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An external system whose credentials are stored, kept by the primary data source.
 */
@Entity
@Table(name = "external_system")
public class ExternalSystem {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
