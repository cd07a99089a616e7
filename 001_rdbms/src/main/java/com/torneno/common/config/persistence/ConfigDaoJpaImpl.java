/*
 * Hibernate DAO for Config: it adds nothing, so every operation comes from the generic base bound
 * to the DAO context.
 */
package com.torneno.common.config.persistence;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of ConfigDao.
 */
public class ConfigDaoJpaImpl extends GenericDaoHbImpl<Config, Long> implements ConfigDao {

  public ConfigDaoJpaImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
