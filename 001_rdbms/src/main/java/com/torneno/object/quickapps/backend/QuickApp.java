package com.torneno.object.quickapps.backend;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A quick application, kept by the primary data source.
 */
@Entity
@Table(name = "quick_app")
public class QuickApp {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
