/*
 * Binds the generic Hibernate DAO to EmbeddedSailTheme with Long ids; it adds nothing and passes
 * its DaoContext straight to the superclass.
 */
package com.torneno.embedded.backend;

import com.torneno.embedded.EmbeddedSailTheme;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of EmbeddedSailThemeDao.
 */
public class EmbeddedSailDaoHbImpl extends GenericDaoHbImpl<EmbeddedSailTheme, Long> implements EmbeddedSailThemeDao {

  public EmbeddedSailDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
