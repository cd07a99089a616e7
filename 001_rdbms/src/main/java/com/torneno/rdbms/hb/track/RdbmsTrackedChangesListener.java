package com.torneno.rdbms.hb.track;

/**
 * Listener for changes tracked by {@link ChangeTrackingHibernateEventListener}.
 * Registered listeners are notified after the transaction containing the changes
 * was committed.
 */
public interface RdbmsTrackedChangesListener {

    /**
     * Tracked changes occurred and were committed in a transaction
     * that produced the txnMetadata given here.
     */
    public void onTrackedChange(RdbmsTxnMetadata txnMetadata) throws Exception;

}
