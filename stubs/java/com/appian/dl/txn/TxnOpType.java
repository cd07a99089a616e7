// Stand-in for outside code not served: the kind of operation a tracked transaction made.
package com.appian.dl.txn;

public enum TxnOpType {
  UPSERT,
  DELETE
}
