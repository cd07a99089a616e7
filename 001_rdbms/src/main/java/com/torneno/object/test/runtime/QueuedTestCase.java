package com.torneno.object.test.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A test case waiting in the queue of a test job, kept by the primary data source.
 */
@Entity
@Table(name = "queued_test_case")
public class QueuedTestCase {
  /**
   * Generated by the persistence provider on first persist, null before.
   */
  @Id
  @GeneratedValue
  private Long id;
}
