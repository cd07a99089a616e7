/*
 * Extends the transaction tracker with raw row access, a converter from stored rows to generic
 * transaction metadata, and removal of every tracked row.
 */
package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnTracker;
import com.google.common.base.Function;

import java.util.List;

public interface RdbmsTxnMetadataService extends TxnTracker {
  Function<RdbmsTxnMetadata, TxnMetadata<Object,Object>> asTxnMetadata();
  List<RdbmsTxnMetadata> getRdbmsTxnMetadata(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException;
  void deleteAll();
}
