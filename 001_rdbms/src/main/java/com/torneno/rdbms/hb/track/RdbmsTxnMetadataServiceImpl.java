/*
 * Serves tracked RDBMS transactions to the generic tracker API by reading rows through the DAO
 * inside a transaction and converting them to transaction metadata. Each entity modification
 * becomes one operation with a single reference built from the entity name string and the row's
 * value id and uuid, so no type lookup is needed. Appending is refused with
 * UnsupportedOperationException.
 */
package com.torneno.rdbms.hb.track;

import com.appian.core.collections.Iterables2;
import com.appian.dl.repo.TypedRef;
import com.appian.dl.repo.TypedRefImpl;
import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnMetadataImpl;
import com.appian.dl.txn.TxnOp;
import com.appian.dl.txn.TxnOpImpl;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class RdbmsTxnMetadataServiceImpl implements RdbmsTxnMetadataService {

  private final RdbmsTxnMetadataDao dao;

  public RdbmsTxnMetadataServiceImpl(RdbmsTxnMetadataDao dao) {
    this.dao = Preconditions.checkNotNull(dao);
  }

  @Override
  @Transactional
  public long getMaxTxnId() {
    return dao.getMaxTxnId();
  }

  @Override
  public int getMaxStoredTxns() {
    // The stored-transaction limit is the constant -1 rather than a count taken from the table.
    return -1;
  }

  @Override
  @Transactional
  public List<TxnMetadata<Object, Object>> getTxns(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    List<RdbmsTxnMetadata> txns = dao.getTxns(sinceId, batchSize);
    // Conversion runs inside the same transaction, after the DAO has initialized each row's lazy
    // entity modifications.
    return Iterables2.transformIntoNewArrayList(txns, asTxnMetadata);
  }

  @Override
  public boolean supportsAppend() {
    return false;
  }

  @Override
  public void appendTxns(List<TxnMetadata<Object, Object>> metadata) {
    throw new UnsupportedOperationException("Cannot append txns in RDBMS");
  }

  @Override
  @Transactional
  public List<RdbmsTxnMetadata> getRdbmsTxnMetadata(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    // Returns the rows unconverted, under the same sinceId and out-of-range rules as getTxns.
    return dao.getTxns(sinceId, batchSize);
  }

  @Override
  @Transactional
  public void deleteAll() {
    dao.deleteAll();
  }

  public final Function<RdbmsTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata = new Function<RdbmsTxnMetadata, TxnMetadata<Object,Object>>() {
    @SuppressWarnings("unchecked")
    @Override
    public TxnMetadata<Object,Object> apply(RdbmsTxnMetadata input) {
      List<TxnOp<Object,Object>> ops = Iterables2.transformIntoNewArrayList(input.getEntityMods(), asTxnOp);
      return new TxnMetadataImpl(input.getId(), input.getTs(), ops);
    }
  };

  @Override
  public Function<RdbmsTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata() {
    return asTxnMetadata;
  }

  /**
   * This field is static because it reads only the modification's own fields and holds no
   * reference to this service.
   */
  private static final Function<EntityMod,TxnOp<String,Long>> asTxnOp = new Function<EntityMod,TxnOp<String,Long>>() {

    @Override
    public TxnOp<String,Long> apply(EntityMod input) {
      TypedRef<String,Long> typedRef = new TypedRefImpl<String,Long>(input.getEntityName(), input.getValueId(), input.getValueUuid());
      Set<TypedRef<String,Long>> refs = Sets.newHashSet(typedRef);
      return new TxnOpImpl<String,Long>(input.getOp(), refs);
    }
  };
}
