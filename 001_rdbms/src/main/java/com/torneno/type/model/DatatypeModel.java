package com.torneno.type.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored data type definition, kept by the primary data source.
 */
@Entity
@Table(name = "datatype_model")
public class DatatypeModel {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
