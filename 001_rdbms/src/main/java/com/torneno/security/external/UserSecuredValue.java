package com.torneno.security.external;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A secured value held for one user of an external system, kept by the primary data source.
 */
@Entity
@Table(name = "user_secured_value")
public class UserSecuredValue {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
