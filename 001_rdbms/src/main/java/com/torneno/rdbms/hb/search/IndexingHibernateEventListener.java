package com.torneno.rdbms.hb.search;

import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.hibernate.action.AfterTransactionCompletionProcess;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.AbstractCollectionEvent;
import org.hibernate.event.EventSource;
import org.hibernate.event.PostCollectionRecreateEvent;
import org.hibernate.event.PostCollectionRecreateEventListener;
import org.hibernate.event.PostCollectionRemoveEvent;
import org.hibernate.event.PostCollectionRemoveEventListener;
import org.hibernate.event.PostCollectionUpdateEvent;
import org.hibernate.event.PostCollectionUpdateEventListener;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

/**
 * Hibernate event listener. Collects the inserted, updated and deleted instances of the indexed
 * entities (a changed collection re-indexes its owner) during a transaction and, once the
 * transaction has committed, writes them to the search index. Nothing is written for a rolled-back
 * transaction.
 */
public class IndexingHibernateEventListener implements
        PostInsertEventListener,
        PostUpdateEventListener,
        PostDeleteEventListener,
        PostCollectionRecreateEventListener,
        PostCollectionUpdateEventListener,
        PostCollectionRemoveEventListener {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(IndexingHibernateEventListener.class);

  private final SearchEngineProvider sep;
  private final Set<String> indexedEntities;
  /**
   * One process per session. Sessions on different threads share this listener, hence the
   * concurrent map.
   */
  private final ConcurrentMap<EventSource, IndexingProcess> processesForEventSources = new ConcurrentHashMap<>();

  /**
   * @param sep gives the search engine the changes are written to
   * @param indexedEntities the names of the indexed entities
   */
  public IndexingHibernateEventListener(SearchEngineProvider sep, Set<String> indexedEntities) {
    this.sep = Preconditions.checkNotNull(sep);
    this.indexedEntities = Preconditions.checkNotNull(indexedEntities);
  }

  @Override
  public void onPostInsert(PostInsertEvent event) {
    toIndex(event.getSession(), event.getPersister().getEntityName(), event.getId(), event.getEntity());
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    toIndex(event.getSession(), event.getPersister().getEntityName(), event.getId(), event.getEntity());
  }

  @Override
  public void onPostDelete(PostDeleteEvent event) {
    String entityName = event.getPersister().getEntityName();
    // Deletions of entities that are not indexed are ignored.
    if (indexedEntities.contains(entityName)) {
      getIndexingProcess(event.getSession()).purge(entityName, event.getId());
    }
  }

  @Override
  public void onPostRecreateCollection(PostCollectionRecreateEvent event) {
    ownerToIndex(event);
  }

  @Override
  public void onPostUpdateCollection(PostCollectionUpdateEvent event) {
    ownerToIndex(event);
  }

  @Override
  public void onPostRemoveCollection(PostCollectionRemoveEvent event) {
    ownerToIndex(event);
  }

  private void ownerToIndex(AbstractCollectionEvent event) {
    // Without a loaded owner the collection change indexes nothing.
    Object owner = event.getAffectedOwnerOrNull();
    if (owner != null) {
      toIndex(event.getSession(), event.getAffectedOwnerEntityName(), event.getAffectedOwnerIdOrNull(), owner);
    }
  }

  private void toIndex(EventSource eventSource, String entityName, Serializable id, Object entity) {
    if (indexedEntities.contains(entityName)) {
      getIndexingProcess(eventSource).index(entityName, id, entity);
    }
  }

  /**
   * One process per session collects the changes of its transaction; it is registered with the
   * session's action queue the first time the session changes an indexed entity.
   */
  private IndexingProcess getIndexingProcess(EventSource eventSource) {
    // The get-then-put is not atomic; it relies on one session's events arriving on one thread.
    IndexingProcess process = processesForEventSources.get(eventSource);
    if (process == null) {
      process = new IndexingProcess(this, eventSource);
      // Registering with the action queue makes doAfterTransactionCompletion run at commit or
      // rollback, which removes the entry again.
      eventSource.getActionQueue().registerProcess(process);
      processesForEventSources.put(eventSource, process);
    }
    return process;
  }

  /**
   * The process collecting the changes of the session's current transaction, or null when the
   * transaction has changed no indexed entity.
   */
  public IndexingProcess getIndexingProcessIfPresent(EventSource eventSource) {
    // Returns null when the current transaction has changed no indexed entity.
    return processesForEventSources.get(eventSource);
  }

  public static class IndexingProcess implements AfterTransactionCompletionProcess {
    private final IndexingHibernateEventListener listener;
    private final EventSource eventSource;
    // entity name -> (id -> instance to index); entity name -> ids to remove
    private final Map<String, Map<Serializable, Object>> toIndex = Maps.newLinkedHashMap();
    private final Map<String, Set<Object>> toPurge = Maps.newLinkedHashMap();

    public IndexingProcess(IndexingHibernateEventListener listener, EventSource eventSource) {
      this.listener = Preconditions.checkNotNull(listener);
      this.eventSource = Preconditions.checkNotNull(eventSource);
    }

    private void index(String entityName, Serializable id, Object entity) {
      // Indexing an id cancels an earlier purge of it in the same transaction. The last instance
      // given for an id is the one kept.
      Set<Object> purged = toPurge.get(entityName);
      if (purged != null) {
        purged.remove(id);
      }
      Map<Serializable, Object> objects = toIndex.get(entityName);
      if (objects == null) {
        objects = Maps.newLinkedHashMap();
        toIndex.put(entityName, objects);
      }
      objects.put(id, entity);
    }

    private void purge(String entityName, Serializable id) {
      // A purge cancels pending indexing of the same id, so a deleted entity is not written back
      // to the index.
      Map<Serializable, Object> objects = toIndex.get(entityName);
      if (objects != null) {
        objects.remove(id);
      }
      Set<Object> ids = toPurge.get(entityName);
      if (ids == null) {
        ids = Sets.newLinkedHashSet();
        toPurge.put(entityName, ids);
      }
      ids.add(id);
    }

    /**
     * Runs after commit and after rollback; only a commit reaches the index. A failure is logged:
     * the data is committed and the next sync of the index picks it up.
     */
    @Override
    public void doAfterTransactionCompletion(boolean success, SessionImplementor session) {
      try {
        // On rollback the collected changes are dropped without touching the index.
        if (!success) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Transaction not committed, search index left unchanged: " + this);
          }
          return;
        }
        SearchEngine se = listener.sep.get();
        // Each entity name is visited once: names with purges first, then the others.
        Set<String> entityNames = Sets.newLinkedHashSet(toPurge.keySet());
        entityNames.addAll(toIndex.keySet());
        for (String entityName : entityNames) {
          Set<Object> ids = toPurge.get(entityName);
          if (ids != null && !ids.isEmpty()) {
            se.purge(entityName, ids);
          }
          Map<Serializable, Object> objects = toIndex.get(entityName);
          if (objects != null && !objects.isEmpty()) {
            // The stored instances are the session's own objects, so their state at completion is
            // what gets indexed.
            se.index(entityName, Lists.newArrayList(objects.values()));
          }
          // Runs for every collected entity name, even when cancellations have left both of its
          // sets empty.
          se.commitChanges(entityName);
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("Search index updated: " + this);
        }
      } catch (Exception e) {
        LOG.error("Error updating the search index after commit: " + this, e);
      } finally {
        // Always removed, even after rollback or failure. Otherwise the session's next transaction
        // would reuse a process that is no longer registered, and its changes would never be
        // written.
        listener.processesForEventSources.remove(eventSource);
      }
    }

    @Override
    public String toString() {
      // Shows only the ids queued for indexing, not the entities themselves.
      return "IndexingProcess[toIndex=" + Maps.transformValues(toIndex, Map::keySet) + ", toPurge=" + toPurge + "]";
    }
  }
}
