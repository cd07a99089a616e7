package com.torneno.security.external;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An attribute of an external system whose value is secured, kept by the primary data source.
 */
@Entity
@Table(name = "secured_attribute")
public class SecuredAttribute {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
