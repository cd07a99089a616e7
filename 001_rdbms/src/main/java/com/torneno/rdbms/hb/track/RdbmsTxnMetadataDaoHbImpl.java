package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.base.Preconditions;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class RdbmsTxnMetadataDaoHbImpl extends GenericDaoHbImpl<RdbmsTxnMetadata,Long> implements RdbmsTxnMetadataDao {

  private static final SortInfo SORT_BY_ID = new SortInfo("id",true/*ascending*/);

  public RdbmsTxnMetadataDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public long getMaxTxnId() {
    Criteria criteria = getSession().createCriteria(getEntityName()).setProjection(Projections.max("id"));
    Long id = (Long)criteria.uniqueResult();
    return txnId(id);
  }

  @Override
  public List<RdbmsTxnMetadata> getTxns(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    // Zero or negative batch sizes are rejected before any query runs.
    Preconditions.checkArgument(batchSize > 0);

    // A sinceId of 0 signifies a start from the first stored id.  The logic here works with the actual TXN IDs, so
    // we need to have the ge comparison query pick up the lowest stored id.
    long originalSinceId = sinceId;
    boolean isSinceUnusedFirstId = (sinceId == UNUSED_FIRST_TXN_ID);
    // For a nonzero sinceId one extra row is fetched, because sinceId itself is returned first and
    // stripped below; e.g. sinceId 10, batchSize 5 loads ids 10..15 and returns 11..15.
    if (isSinceUnusedFirstId) sinceId++;
    else batchSize++;

    Session s = getSession();
    String entityName = getEntityName();

    Criteria filterCrit = s.createCriteria(entityName)
        .add(Restrictions.ge("id", sinceId));
    Criteria loadCrit = s.createCriteria(entityName);
    PagingInfo paging = new PagingInfo(0, batchSize, SORT_BY_ID);

    // Rows come back sorted ascending by id, so index 0 is the lowest id at or above sinceId.
    List<RdbmsTxnMetadata> results = getPagedByCriteria(filterCrit,paging,true,loadCrit,false);

    if (results.isEmpty()) {
      // An empty table is not an error when starting from the beginning, but any other sinceId
      // with no rows at or above it is out of range.
      if (isSinceUnusedFirstId) return results;
      throw buildTxnIdOutOfTrackedRangeException(originalSinceId);
    }

    // If the first result is not the txn id we're expecting, then we have either requested a sinceId that was already
    // purged, or the sinceId is greater than the maximum id on the db.
    long firstTxnId = results.get(0).getId();
    // Also catches gaps: if ids 1..3 were purged and sinceId is 2, the first row is 4 and the call
    // throws. A start from the first stored id accepts whatever id that is.
    if (!isSinceUnusedFirstId && firstTxnId != sinceId) throw buildTxnIdOutOfTrackedRangeException(originalSinceId);

    // List is guaranteed to have at least one element, so strip the already seen sinceId (subList is a view).
    if (!isSinceUnusedFirstId) results = results.subList(1,results.size());

    // Initialize the lazily loaded entity mods before returning.
    for(RdbmsTxnMetadata txn : results) Hibernate.initialize(txn.getEntityMods());

    return results;
  }

  /**
   * Builds a TxnIdOutOfTrackedRangeException carrying the currently tracked min and max ids.
   */
  private TxnIdOutOfTrackedRangeException buildTxnIdOutOfTrackedRangeException(long sinceId) throws TxnIdOutOfTrackedRangeException {
    ProjectionList projectionList = Projections.projectionList().add(Projections.min("id")).add(Projections.max("id"));
    Criteria criteria = getSession().createCriteria(getEntityName()).setProjection(projectionList);
    Object[] minMax = (Object[]) criteria.uniqueResult();
    Long minId = txnId((Long) minMax[0]);
    Long maxId = txnId((Long) minMax[1]);
    return new TxnIdOutOfTrackedRangeException(sinceId,minId,maxId);
  }

  private long txnId(Long id) {
    return (id == null ? 0 : id);
  }

  @Override
  public void deleteAll() {
    Session s = getSession();
    for(RdbmsTxnMetadata md : getAll()) {
      s.delete(md);
    }
  }
}
