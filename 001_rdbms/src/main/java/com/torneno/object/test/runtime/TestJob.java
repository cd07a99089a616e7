package com.torneno.object.test.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A test job, kept by the primary data source.
 */
@Entity
@Table(name = "test_job")
public class TestJob {
  /**
   * Assigned on persist by the provider's default generation strategy, so it is null for a new
   * job.
   */
  @Id
  @GeneratedValue
  private Long id;
}
