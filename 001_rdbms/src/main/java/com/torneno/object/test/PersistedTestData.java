package com.torneno.object.test;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Stored test data of an object, kept by the primary data source.
 */
@Entity
@Table(name = "persisted_test_data")
public class PersistedTestData {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
