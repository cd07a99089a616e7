/*
 * Hibernate DAO for Feed with Long ids, with operations inherited from GenericDaoHbImpl.
 */
package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of FeedDao.
 */
public class FeedDaoHbImpl extends GenericDaoHbImpl<Feed, Long> implements FeedDao {

  /**
   * Hands daoContext to the base class.
   */
  public FeedDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
