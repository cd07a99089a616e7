package com.torneno.uicontainer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user interface container, kept by the primary data source.
 */
@Entity
@Table(name = "ui_container")
public class UiContainer {
  /**
   * The id stays null until the entity is first persisted.
   */
  @Id
  @GeneratedValue
  private Long id;
}
