/*
 * DAO interface for RoleMappedDoc with Long ids; it adds nothing to the generic role-map DAO.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDaoWithRoleMap;

public interface RoleMappedDocDao extends GenericDaoWithRoleMap<RoleMappedDoc, Long> {
}
