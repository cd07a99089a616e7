/*
 * Stores one transaction's timestamp and its list of EntityMod rows. The constructor links each
 * mod back to this instance, and cascade ALL carries persist, merge and remove through to the
 * mods.
 */
package com.torneno.rdbms.hb.track;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * One committed transaction that changed tracked entities, with the changes it made.
 */
@Entity
@Table(name = "rdbms_txn_metadata")
public class RdbmsTxnMetadata {
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;

  @Column(name = "ts", nullable = false)
  private Timestamp ts;

  /**
   * With mappedBy, EntityMod.txn owns the relation, so the back-links set in the constructor are
   * what fill txn_id; mods load ordered by their id.
   */
  @OneToMany(mappedBy = "txn", cascade = CascadeType.ALL)
  @OrderBy("id")
  private List<EntityMod> entityMods;

  protected RdbmsTxnMetadata() {
  }

  public RdbmsTxnMetadata(Timestamp ts, List<EntityMod> entityMods) {
    this.ts = ts;
    this.entityMods = entityMods;
    // The given list is kept as the entity's own list, and a null list throws NullPointerException
    // here.
    for (EntityMod mod : entityMods) {
      mod.txn = this;
    }
  }

  public Long getId() {
    return id;
  }

  public List<EntityMod> getEntityMods() {
    return entityMods;
  }

  @Override
  public String toString() {
    return "RdbmsTxnMetadata[id=" + id + ", ts=" + ts + "]";
  }
}
