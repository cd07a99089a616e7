/*
 * Hibernate DAO for UiContainer with Long ids, extending GenericDaoHbImpl like the other DAOs, so
 * all its operations are inherited.
 */
package com.torneno.uicontainer.service.impl;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.uicontainer.UiContainer;

/**
 * Hibernate implementation of UiContainerDao.
 */
public class UiContainerDaoJpaImpl extends GenericDaoHbImpl<UiContainer, Long> implements UiContainerDao {

  /**
   * Hands daoContext to the base class unchanged.
   */
  public UiContainerDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
