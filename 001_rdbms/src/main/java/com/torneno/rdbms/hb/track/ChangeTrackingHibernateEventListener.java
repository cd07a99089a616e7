/*
 * Records save-or-update, merge and delete events on a configured set of Hibernate entity names,
 * then stores them as one transaction record and notifies listeners after commit. Each event on a
 * tracked name becomes an EntityMod holding the operation, type QName, entity name, numeric id and
 * UUID. The EntityMod is appended to a ChangePersistingProcess kept per EventSource in a
 * concurrent map. The process is registered with the session's action queue for both completion
 * phases. Before completion it saves and flushes an RdbmsTxnMetadata in the same session. After a
 * successful commit it passes that record to every registered RdbmsTrackedChangesListener on the
 * committing thread.
 */
package com.torneno.rdbms.hb.track;

import com.appian.core.base.StackTrace;
import com.appian.core.base.ToStringFunction;
import com.appian.dl.txn.TxnOpType;
import com.torneno.type.HasTypeQName;
import com.torneno.type.Uuid;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.hibernate.action.AfterTransactionCompletionProcess;
import org.hibernate.action.BeforeTransactionCompletionProcess;
import org.hibernate.classic.Session;
import org.hibernate.engine.ActionQueue;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.AbstractEvent;
import org.hibernate.event.DeleteEvent;
import org.hibernate.event.DeleteEventListener;
import org.hibernate.event.EventSource;
import org.hibernate.event.MergeEvent;
import org.hibernate.event.MergeEventListener;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Hibernate event listener. Tracks create, update and delete operations
 * in memory during transactions. Then, before commit, persists those
 * changes in the DB. Once the commit is complete, notifies registered
 * listeners about the changes.
 */
public class ChangeTrackingHibernateEventListener implements
        SaveOrUpdateEventListener,
        MergeEventListener,
        DeleteEventListener
        {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ChangeTrackingHibernateEventListener.class);

    private final Set<String> trackedEntities;
    private final Collection<RdbmsTrackedChangesListener> trackedChangesListeners;


    /**
     * Constructs a new instance.
     * @param trackedEntities the entities where changes should be tracked
     */
    public ChangeTrackingHibernateEventListener(Set<String> trackedEntities) {
        // Preconditions.checkNotNull throws NullPointerException for a null set, so the
        // containment test in recordMod never sees null.
        this.trackedEntities = Preconditions.checkNotNull(trackedEntities);
        // A concurrent queue lets listeners be added through getTrackedChangesListeners while
        // another thread iterates it during notification; its iteration is weakly consistent.
        this.trackedChangesListeners = new ConcurrentLinkedQueue<>();
    }


    @Override
	public void onSaveOrUpdate(SaveOrUpdateEvent event) {
    	// Saves and updates are not told apart: both are recorded as UPSERT.
    	recordMod(event, event.getEntity(), event.getEntityName(), TxnOpType.UPSERT);
    }


	@Override
	public void onMerge(MergeEvent event) {
		// Uses the merge event's result object rather than the object passed in to be merged.
		recordMod(event, event.getResult(), event.getEntityName(), TxnOpType.UPSERT);
	}


    @Override
	public void onMerge(MergeEvent event, Map copiedAlready) {
		// The copiedAlready map is ignored; this overload records the same single change as the
		// one-argument form.
		onMerge(event);
	}


    @Override
	public void onDelete(DeleteEvent event) {
        recordMod(event, event.getObject(), event.getEntityName(), TxnOpType.DELETE);
	}


    @Override
	public void onDelete(DeleteEvent event, Set transientEntities) {
		// The transientEntities set is ignored; the change is recorded once as for the
		// one-argument form.
		onDelete(event);
	}


	/**
	 * If the event carries no name, it is resolved through the session's best guess. An
	 * unresolvable name is logged and dropped, and untracked names are skipped silently. For
	 * tracked names, missing HasTypeQName or Uuid support throws IllegalStateException out of the
	 * listener.
	 */
	private void recordMod(AbstractEvent event, Object entity, String entityName, TxnOpType op) {
		EventSource eventSource = event.getSession();

		if (entityName == null) {
			entityName = eventSource.bestGuessEntityName(entity);
		}
		if (entityName == null) {
			LOG.error("Could not get name for entity: " + getLogString(eventSource, event, entity), new StackTrace());
			return;
		}
		if (!trackedEntities.contains(entityName)) {
			return;
		}

		// Construct entity mod
        String entityTypeQName = getEntityTypeQName(entity, entityName);
        String valueUuid = getValueUuid(eventSource, event, entity, entityName);
        Long entityId = getEntityId(eventSource, event, entity, entityName);
        if (LOG.isDebugEnabled()) {
        	LOG.debug(getLogString(eventSource, event, entity));
        }
        EntityMod mod = new EntityMod(op, entityTypeQName, entityName, entityId, valueUuid);
        // Changes pile up in the session's current process until its transaction completes, in the
        // order the events arrive.
        getChangePersistingProcess(eventSource).addChange(mod);
	}


	/**
	 * Requires a non-null QName whose string form is non-empty; otherwise throws
	 * IllegalStateException.
	 */
	private String getEntityTypeQName(Object entity, String entityName) {
        if (!(entity instanceof HasTypeQName)) {
        	throw new IllegalStateException("Entity " + entityName + " must implement HasTypeQName");
        }
        QName qname = ((HasTypeQName) entity).getTypeQName();
        if (qname != null) {
        	String qnameStr = qname.toString();
        	if (!qnameStr.isEmpty()) {
        		return qnameStr;
        	}
        }
        throw new IllegalStateException("Entity " + entityName + " must provide a non-blank qualified name");
	}


	/**
	 * Requires a non-null UUID whose toString is non-empty; anything else throws
	 * IllegalStateException naming the session, event and entity.
	 */
	private String getValueUuid(EventSource eventSource, AbstractEvent event, Object entity, String entityName) {
        if (!(entity instanceof Uuid)) {
        	throw new IllegalStateException("Entity " + entityName + " must implement Uuid");
        }
        Object uuid = ((Uuid) entity).getUuid();
        if (uuid != null) {
        	String uuidStr = uuid.toString();
        	if (!uuidStr.isEmpty()) {
        		return uuidStr;
        	}
        }
    	throw new IllegalStateException("Uuid must not be null/blank: " + getLogString(eventSource, event, entity));
	}


	/**
	 * Asks the entity persister for the identifier, so the id is read the same way Hibernate maps
	 * it.
	 */
	private Long getEntityId(EventSource eventSource, AbstractEvent event, Object entity, String entityName) {
		EntityPersister entityPersister = eventSource.getEntityPersister(entityName, entity);
		Serializable id = entityPersister.getIdentifier(entity, eventSource);
        if (id == null) {
        	LOG.error("Could not get id for entity: " + getLogString(eventSource, event, entity), new StackTrace());
        	return null;
        }
        // Only Long ids are kept. An Integer id of 5 or a String id yields null without a log
        // entry, and the EntityMod is then built with a null id.
        return (id instanceof Long ? (Long) id : null);
	}


	private String getLogString(EventSource eventSource, AbstractEvent event, Object entity) {
    	return getEventSourceLogString(eventSource) + " " + event.getClass().getSimpleName()
			+ ": entity=" + getIdentityToString(entity);
	}


	private static String getEventSourceLogString(EventSource eventSource) {
    	// Produces "[session] [transaction]" using identity strings, so log lines from one session
    	// and transaction can be grouped.
    	return "[" + getIdentityToString(eventSource) + "] [" + getIdentityToString(eventSource.getTransaction()) + "]";
	}


    private static String getIdentityToString(Object o) {
		return ToStringFunction.identitySimpleClassNameToString().apply(o);
	}


	/**
	 * Returns the live queue; adding to it is how a listener registers for notifications.
	 */
	public Collection<RdbmsTrackedChangesListener> getTrackedChangesListeners() {
		return trackedChangesListeners;
	}



    //############### TxnMetadata ####################

    private final ConcurrentMap<EventSource, ChangePersistingProcess> processesForEventSources = new ConcurrentHashMap<>();


    /**
     * Lazily creates one process per EventSource and registers the same object as both a before-
     * and after-completion process in that session's ActionQueue. The map entry is how later
     * events in the same transaction find it.
     */
    private ChangePersistingProcess getChangePersistingProcess(EventSource eventSource) {
    	if (!processesForEventSources.containsKey(eventSource)) {
        	ChangePersistingProcess process = new ChangePersistingProcess(this, eventSource);
        	ActionQueue q = eventSource.getActionQueue();
        	q.registerProcess((BeforeTransactionCompletionProcess) process);
        	q.registerProcess((AfterTransactionCompletionProcess) process);
        	processesForEventSources.put(eventSource, process);
        }
    	return processesForEventSources.get(eventSource);
    }


    /**
     * Once removed, the next tracked change in this session creates and registers a new process.
     */
    private void removeChangePersistingProcess(EventSource eventSource) {
    	processesForEventSources.remove(eventSource);
    }



    /**
     * Carries one transaction's changes from the event handlers, through the database write before
     * commit, to listener notification after commit.
     */
    public static class ChangePersistingProcess implements
            BeforeTransactionCompletionProcess,
            AfterTransactionCompletionProcess {

        private final ChangeTrackingHibernateEventListener listener;
        private final EventSource eventSource;
        private final List<EntityMod> mods;
        /**
         * Set only after a successful save and flush; it is the handoff from the before-completion
         * phase to notification.
         */
        private RdbmsTxnMetadata txnMd;


        public ChangePersistingProcess(ChangeTrackingHibernateEventListener listener, EventSource eventSource) {
            this.listener = Preconditions.checkNotNull(listener);
            this.eventSource = Preconditions.checkNotNull(eventSource);
            this.mods = Lists.newArrayList();
        }


        private void addChange(EntityMod mod) {
        	mods.add(mod);
        }


        /**
         * The finally block removes the map entry in every case, including the empty and failing
         * ones, so a later transaction in this session starts with a fresh process.
         */
        @Override
        public void doBeforeTransactionCompletion(SessionImplementor session) {
            try {
            	if (mods.isEmpty()) {
            		return;
            	}

	        	try {
	        		// The record's timestamp is taken when the commit starts, not when the changes
	        		// were made.
	        		Timestamp ts = new Timestamp(System.currentTimeMillis());
	    	        RdbmsTxnMetadata md = new RdbmsTxnMetadata(ts, mods);
	                Session s = (Session) session;
	                Serializable id = s.save(md);
	                // Flushing here makes the insert run inside the transaction that is
	                // committing, so the record commits or rolls back together with the tracked
	                // changes.
	                s.flush();
	                if (LOG.isDebugEnabled()) {
	        	        StringBuilder sb = new StringBuilder()
	        	        	.append(getEventSourceLogString(this.eventSource))
	        	        	.append(" Persisted tracked changes to database [id=").append(id)
	        	        	.append(", mods=");
	        	        ToStringFunction.append(sb, this.mods, 3);
	        	        LOG.debug(sb.toString());
	                }
    	            this.txnMd = md;

	        	} catch (Exception e) {
	        		LOG.error(getEventSourceLogString(this.eventSource) + " Error persisting tracked changes to database. mods=" + mods, e);
	        		// Rethrowing makes the failure surface from the commit instead of being hidden
	        		// behind the log entry.
	        		throw e;
	        	}
            } finally {
	        	// cleanup
            	this.listener.removeChangePersistingProcess(this.eventSource);
            }
        }


        @Override
        public void doAfterTransactionCompletion(boolean success, SessionImplementor session) {
        	// After a rollback the process is dropped with its changes, so a later transaction of the
        	// same session starts a new one (this one stays queued but has nothing to save).
        	if (!success) {
        		this.mods.clear();
        		this.listener.removeChangePersistingProcess(this.eventSource);
        	}
        	// No notification after a rollback, or when nothing was saved because the process had
        	// no changes or its save failed.
        	if (!success || this.txnMd == null) {
        		if (LOG.isDebugEnabled()) {
        			LOG.debug(getEventSourceLogString(this.eventSource) + " Tracked changes listeners will not be notified [success=" + success + ", txnMd=" + this.txnMd + "]");
        		}
        		return;
        	}

        	RdbmsTxnMetadata txnMd = this.txnMd;
    		// The field is cleared before listeners run, so a repeated after-completion call
    		// cannot notify anyone a second time.
    		this.txnMd = null;
        	for (RdbmsTrackedChangesListener l : this.listener.getTrackedChangesListeners()) {
        		try {
        			if (LOG.isDebugEnabled()) {
        				LOG.debug(getEventSourceLogString(this.eventSource) + " Notifying listener of tracked changes [l=" + l.getClass().getName() + ", txnMd=" + txnMd + "]");
        			}
        			l.onTrackedChange(txnMd); // in current thread; beware of blocking this thread by long-running listeners!
        		} catch (Exception e) {
        			LOG.error(getEventSourceLogString(this.eventSource) + " Error notifying listener of tracked changes [l=" + l.getClass().getName() + ", txnMd=" + txnMd + "]", e);
        		}
        	}
        }
    }

}
