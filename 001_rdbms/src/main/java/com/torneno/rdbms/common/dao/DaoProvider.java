package com.torneno.rdbms.common.dao;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.auth.SecurityContextProvider;

/**
 * Hands out DAOs that act for the security context of the given provider.
 */
public interface DaoProvider {
  <D extends GenericDao<?, ?>> D getDao(Class<D> daoInterface, SecurityContextProvider securityContextProvider);
}
