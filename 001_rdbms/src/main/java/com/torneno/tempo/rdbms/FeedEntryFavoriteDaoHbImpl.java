/*
 * Hibernate DAO for FeedEntryFavorite with Long ids, with operations inherited from
 * GenericDaoHbImpl.
 */
package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of FeedEntryFavoriteDao.
 */
public class FeedEntryFavoriteDaoHbImpl extends GenericDaoHbImpl<FeedEntryFavorite, Long> implements FeedEntryFavoriteDao {

  /**
   * Hands daoContext to the base class unchanged.
   */
  public FeedEntryFavoriteDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
