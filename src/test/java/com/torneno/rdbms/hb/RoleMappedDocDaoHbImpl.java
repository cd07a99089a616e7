/*
 * Hibernate implementation of RoleMappedDocDao. It takes all behaviour from the generic role-map
 * DAO and only hands its context to the superclass.
 */
package com.torneno.rdbms.hb;

public class RoleMappedDocDaoHbImpl extends GenericDaoWithRoleMapHbImpl<RoleMappedDoc, Long> implements RoleMappedDocDao {
  public RoleMappedDocDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
