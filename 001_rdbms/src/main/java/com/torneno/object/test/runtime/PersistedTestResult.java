package com.torneno.object.test.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored test result, kept by the primary data source.
 */
@Entity
@Table(name = "persisted_test_result")
public class PersistedTestResult {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
