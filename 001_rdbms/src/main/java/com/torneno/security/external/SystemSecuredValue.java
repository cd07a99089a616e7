package com.torneno.security.external;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A secured value held for a whole external system, kept by the primary data source.
 */
@Entity
@Table(name = "system_secured_value")
public class SystemSecuredValue {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
