package com.torneno.rdbms.hb.track;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.torneno.common.persistence.GenericDao;

import java.util.List;

public interface RdbmsTxnMetadataDao extends GenericDao<RdbmsTxnMetadata, Long> {

	/**
	 * Transaction ids start above this value, so it can serve as the "nothing processed yet"
	 * marker.
	 */
	long UNUSED_FIRST_TXN_ID = 0;


	/**
	 * Gets the maximum (last) txn id
	 */
	long getMaxTxnId();


	/**
	 * Gets a batch of transactions starting at the given transaction id.
	 * @param firstTxnId the id of the first transaction to load
	 * @param batchSize the maximum number of transactions to load
	 * @return the loaded transactions
	 */
	List<RdbmsTxnMetadata> getTxns(long firstTxnId, int batchSize) throws TxnIdOutOfTrackedRangeException;

}
