package com.torneno.rdbms.hb;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity of SchemaJobsTest, in a table of its own.
 */
@Entity
@Table(name = "test_schema_item")
public class SchemaItem {
  @Id
  @GeneratedValue
  private Long id;

  private String name;
}
