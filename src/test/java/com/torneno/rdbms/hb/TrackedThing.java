/*
 * Entity for the change-tracking tests, marked @Tracked so that its saves and deletes are
 * recorded. It stores a uuid, name and score, an optional lazily fetched parent in the same table,
 * and embedded audit columns. Every instance reports the same fixed type QName. The tests identify
 * recorded changes by its id and uuid.
 */
package com.torneno.rdbms.hb;

import com.torneno.rdbms.hb.track.Tracked;
import com.torneno.security.audit.AuditInfo;
import com.torneno.type.HasTypeQName;
import com.torneno.type.Uuid;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.namespace.QName;

/** Test entity whose changes are tracked (table test_tracked_thing, see DaoTestSupport). */
@Entity
@Table(name = "test_tracked_thing")
@Tracked
public class TrackedThing implements HasTypeQName, Uuid {
  @Id
  @GeneratedValue
  private Long id;
  @Column(name = "uuid")
  private String uuid;
  @Column(name = "name")
  private String name;
  @Column(name = "score")
  private Integer score;
  /**
   * LAZY: loading a thing does not load its parent. The parent is fetched on first access.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "parent_id")
  private TrackedThing parent;
  /**
   * The audit fields map to columns of this same table, not to a table of their own.
   */
  @Embedded
  private AuditInfo auditInfo;

  public TrackedThing() {
  }

  /**
   * The id stays null until the entity is saved and the generator assigns it. Score has no setter,
   * so it is fixed here.
   */
  public TrackedThing(String uuid, String name, Integer score) {
    this.uuid = uuid;
    this.name = name;
    this.score = score;
  }

  public Long getId() {
    return id;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TrackedThing getParent() {
    return parent;
  }

  public void setParent(TrackedThing parent) {
    this.parent = parent;
  }

  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  @Override
  public QName getTypeQName() {
    // A new QName on each call, with the same namespace and local part for every instance.
    return new QName("urn:test", "TrackedThing");
  }
}
