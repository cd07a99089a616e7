/*
 * Records one operation on a tracked entity as a row in rdbms_entity_mod, linked to the
 * RdbmsTxnMetadata that owns it. Its public constructor leaves txn unset. RdbmsTxnMetadata's
 * constructor fills txn in, so a mod is created first and then handed to a transaction record.
 */
package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnOpType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One change to a tracked entity: the operation, the entity's type and name, and the id and uuid
 * of the changed value.
 */
@Entity
@Table(name = "rdbms_entity_mod")
public class EntityMod {
  @Id
  @GeneratedValue
  @Column(name = "id")
  private Long id;

  /**
   * Package-private so RdbmsTxnMetadata can set it; this is the owning side of the relation, so
   * this field decides the txn_id written.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "txn_id", nullable = false)
  RdbmsTxnMetadata txn;

  /**
   * Stored by constant name in at most 16 characters.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "op", nullable = false, length = 16)
  private TxnOpType op;

  @Column(name = "entity_type_qname", nullable = false)
  private String entityTypeQName;

  @Column(name = "entity_name", nullable = false)
  private String entityName;

  /**
   * Unlike the uuid, the id column may be null.
   */
  @Column(name = "value_id")
  private Long valueId;

  @Column(name = "value_uuid", nullable = false)
  private String valueUuid;

  /**
   * Needed by JPA to instantiate loaded rows.
   */
  protected EntityMod() {
  }

  public EntityMod(TxnOpType op, String entityTypeQName, String entityName, Long entityId, String valueUuid) {
    this.op = op;
    this.entityTypeQName = entityTypeQName;
    this.entityName = entityName;
    this.valueId = entityId;
    this.valueUuid = valueUuid;
  }

  @Override
  public String toString() {
    return "EntityMod[" + op + " " + entityName + " id=" + valueId + " uuid=" + valueUuid + "]";
  }
}
