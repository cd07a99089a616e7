// Stand-in for outside code not served: a transaction id outside the range of stored transactions.
package com.appian.dl.txn;

public class TxnIdOutOfTrackedRangeException extends Exception {
  private static final long serialVersionUID = 1L;

  public TxnIdOutOfTrackedRangeException(long txnId, Long minTrackedTxnId, Long maxTrackedTxnId) {
    super("Transaction id " + txnId + " is outside the tracked range [" + minTrackedTxnId + ", " + maxTrackedTxnId + "]");
  }
}
