/*
 * Hibernate DAO for FeedSubscription with Long ids, with operations inherited from
 * GenericDaoHbImpl.
 */
package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of FeedSubscriptionDao.
 */
public class FeedSubscriptionDaoHbImpl extends GenericDaoHbImpl<FeedSubscription, Long> implements FeedSubscriptionDao {

  /**
   * Hands daoContext to the base class unchanged.
   */
  public FeedSubscriptionDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
