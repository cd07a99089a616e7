/*
 * Hibernate DAO for Comment with Long ids, whose operations all come from GenericDaoHbImpl.
 */
package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

/**
 * Hibernate implementation of CommentDao.
 */
public class CommentDaoHbImpl extends GenericDaoHbImpl<Comment, Long> implements CommentDao {

  /**
   * Passes daoContext to the base class unchanged.
   */
  public CommentDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }
}
