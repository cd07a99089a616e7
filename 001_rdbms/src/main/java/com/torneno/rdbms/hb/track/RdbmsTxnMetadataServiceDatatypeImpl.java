/*
 * Serves tracked RDBMS transactions to the generic tracker API by reading rows through the DAO and
 * converting each one, with its entity modifications, into transaction metadata. Each modification
 * becomes a single-reference operation whose reference is keyed by the numeric id of the datatype
 * found by qualified name. Reads run inside a transaction, so the lazily loaded modifications can
 * still be reached during conversion. Appending is refused with UnsupportedOperationException.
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
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedDataTypeProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class RdbmsTxnMetadataServiceDatatypeImpl implements RdbmsTxnMetadataService {

  private final RdbmsTxnMetadataDao dao;
  private final ExtendedDataTypeProvider dtp;

  public RdbmsTxnMetadataServiceDatatypeImpl(RdbmsTxnMetadataDao dao, ExtendedDataTypeProvider dtp) {
    this.dao = Preconditions.checkNotNull(dao);
    this.dtp = Preconditions.checkNotNull(dtp);
  }

  @Override
  @Transactional
  public long getMaxTxnId() {
    return dao.getMaxTxnId();
  }

  @Override
  public int getMaxStoredTxns() {
    return -1;
  }

  @Override
  @Transactional
  public List<TxnMetadata<Object, Object>> getTxns(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    // The DAO leaves out sinceId itself and treats 0 as a start from the first stored id. It
    // throws if sinceId has been purged or lies beyond the max.
    List<RdbmsTxnMetadata> txns = dao.getTxns(sinceId, batchSize);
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

  @Transactional
  public List<RdbmsTxnMetadata> getRdbmsTxnMetadata(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException {
    return dao.getTxns(sinceId, batchSize);
  }

  @Override
  @Transactional
  public void deleteAll() {
    dao.deleteAll();
  }

  public final Function<RdbmsTxnMetadata, TxnMetadata<Object,Object>> asTxnMetadata = new Function<RdbmsTxnMetadata, TxnMetadata<Object,Object>>() {
    @Override
    public TxnMetadata<Object,Object> apply(RdbmsTxnMetadata input) {
      List<TxnOp<Object,Object>> ops = Iterables2.transformIntoNewArrayList(input.getEntityMods(), asTxnOp);
      return new TxnMetadataImpl<>(input.getId(), input.getTs(), ops);
    }
  };

  /**
   * This is an instance field because the type lookup needs the provider. Each op carries a set
   * holding exactly one reference, built from the datatype id and the row's value id and uuid.
   */
  private final Function<EntityMod,TxnOp<Long,Long>> asTxnOp = new Function<EntityMod,TxnOp<Long,Long>>() {
    @Override
    public TxnOp<Long,Long> apply(EntityMod input) {
      // If the provider returns null for this name, the dt.getId() call on the next line throws
      // NullPointerException.
      Datatype dt = dtp.getTypeByQualifiedName(input.getEntityTypeQName());
      TypedRef<Long,Long> typedRef = new TypedRefImpl<>(dt.getId(), input.getValueId(), input.getValueUuid());
      Set<TypedRef<Long,Long>> refs = Sets.newHashSet( typedRef );
      return new TxnOpImpl<>(input.getOp(), refs);
    }
  };

  @Override
  public Function<RdbmsTxnMetadata, TxnMetadata<Object, Object>> asTxnMetadata() {
    return asTxnMetadata;
  }

}
