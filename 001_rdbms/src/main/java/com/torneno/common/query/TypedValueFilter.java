package com.torneno.common.query;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored filter whose value is a typed value.
 */
@Entity
@Table(name = "typed_value_filter")
public class TypedValueFilter {
  /**
   * Assigned by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;
}
