package com.torneno.object.test.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A source of a test job, kept by the primary data source.
 */
@Entity
@Table(name = "test_job_source")
public class TestJobSource {
  /**
   * Assigned on persist by the provider's default strategy, so it is null for a new source.
   */
  @Id
  @GeneratedValue
  private Long id;
}
