package com.torneno.tempo.rdbms;

import com.torneno.common.persistence.GenericDao;

/**
 * Persistence operations for Comment.
 */
public interface CommentDao extends GenericDao<Comment, Long> {
}
