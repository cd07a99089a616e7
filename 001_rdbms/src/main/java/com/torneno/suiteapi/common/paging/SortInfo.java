/*
 * JPA entity for one sort key, stored in sort_info with a generated id. toString gives e.g. "name
 * asc" for asc("name").
 */
package com.torneno.suiteapi.common.paging;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One sort key of a page request: the property to sort on and its direction.
 */
@Entity
@Table(name = "sort_info")
public class SortInfo {
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;

  @Column(name = "field_name")
  private String field;

  @Column(name = "ascending")
  private boolean ascending;

  /**
   * JPA needs a no-argument constructor to build loaded rows; making it protected keeps callers on
   * the public ones.
   */
  protected SortInfo() {
  }

  /**
   * A descending key comes from this constructor with false, e.g. ("name", false) prints "name
   * desc".
   */
  public SortInfo(String field, boolean ascending) {
    this.field = field;
    this.ascending = ascending;
  }

  public static SortInfo asc(String field) {
    return new SortInfo(field, true);
  }

  public String getField() {
    return field;
  }

  public boolean isAscending() {
    return ascending;
  }

  @Override
  public String toString() {
    return field + (ascending ? " asc" : " desc");
  }
}
