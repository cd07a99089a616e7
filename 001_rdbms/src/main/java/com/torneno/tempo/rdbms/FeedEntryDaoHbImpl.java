/*
 * Hibernate DAO for EventFeedEntry with Long ids, with operations inherited from GenericDaoHbImpl.
 */
package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of FeedEntryDao.
 */
public class FeedEntryDaoHbImpl extends GenericDaoHbImpl<EventFeedEntry, Long> implements FeedEntryDao {

  /**
   * Hands daoContext to the base class.
   */
  public FeedEntryDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
