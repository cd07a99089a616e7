package com.torneno.rdbms.common.dao;

import com.torneno.common.persistence.GenericDao;
import com.torneno.security.auth.SecurityContextProvider;

import java.util.Map;

public interface DaoFactory extends DaoProvider {

  /**
   * Registers the relationship between a DAO Interface and its implementing class.
   *
   * @param <D> A DAO Interface
   * @param daoInterface The DAO Interface Class object
   * @param daoImpl The concrete implementation of the Interface
   */
  <D extends GenericDao<?, ?>> void registerDao(
      Class<D> daoInterface, Class<? extends D> daoImpl);

  /**
   * Returns the registered DAO Impls
   *
   * @param <D> A DAO Interface
   * @return Returns a map of DAO Interfaces to their implementing classes
   */
  <D extends GenericDao<?, ?>> Map<Class<D>, Class<? extends D>> getRegisteredDaos();

  /**
   * Raw GenericDao return; the entity is named by a type id string, not a class.
   */
  GenericDao getDaoForEntity(String customTypeId, SecurityContextProvider securityContextProvider);

  <T, I> GenericDao<T, I> getDaoForEntity(
      Class<T> entityClass, SecurityContextProvider securityContextProvider);
}
