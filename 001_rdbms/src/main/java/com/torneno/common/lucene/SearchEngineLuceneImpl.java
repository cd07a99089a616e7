/*
 * Keeps one Lucene index per entity and serves searches that return identifier strings a page at a
 * time. initialize must run first, because every other call finds its entity's index through
 * getIndex, which refuses names it has not opened. index and purge only stage changes in the
 * entity's writer. commitChanges and drop commit those changes and refresh the SearcherManager,
 * and only then do searches see them. Every method that changes state is synchronized on the
 * engine. search is not synchronized and relies on acquiring and releasing a searcher from the
 * SearcherManager.
 */
package com.torneno.common.lucene;

import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineException;
import com.torneno.common.search.SearchResult;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Lucene search engine of one data source: under the index directory each entity has its own index
 * folder, named after the entity. Searches see the changes committed with commitChanges or drop.
 * With unlockWhenUnused the index writer (and so the index's write lock) is held only from the
 * first change to the next commit; otherwise it stays open until close.
 */
public class SearchEngineLuceneImpl implements SearchEngine {
  private static final Logger LOG = Logger.getLogger(SearchEngineLuceneImpl.class);

  private final File indexDir;
  private final Version version;
  private final Analyzer analyzer;
  private final boolean unlockWhenUnused;
  private final Map<String, EntityMetadata> entityMds = Maps.newHashMap();
  /**
   * The bridges are keyed by the class's getName(), yet index looks them up by entity name, so a
   * bridge is found only when the two names are the same.
   */
  private final Map<String, LuceneBridge> bridges = Maps.newHashMap();
  /**
   * The linked map keeps the order of initialize, and close walks the indexes in that order.
   */
  private final Map<String, EntityIndex> indexes = Maps.newLinkedHashMap();

  public SearchEngineLuceneImpl(String indexDirPath, Version version, Analyzer analyzer, boolean unlockWhenUnused,
          Set<EntityMetadata> entities, Map<Class<?>, LuceneBridge> bridges) {
    this.indexDir = new File(indexDirPath);
    this.version = version;
    this.analyzer = analyzer;
    this.unlockWhenUnused = unlockWhenUnused;
    for (EntityMetadata md : entities) {
      this.entityMds.put(md.getEntityName(), md);
    }
    for (Map.Entry<Class<?>, LuceneBridge> e : bridges.entrySet()) {
      this.bridges.put(e.getKey().getName(), e.getValue());
    }
  }

  @Override
  public synchronized void initialize(List<String> entityNames) throws SearchEngineException {
    for (String entityName : entityNames) {
      try {
        // Each entity's index lives in the subfolder indexDir/entityName.
        EntityIndex idx = new EntityIndex(entityName, FSDirectory.open(new File(indexDir, entityName)));
        indexes.put(entityName, idx);
        // A commit on open creates the index when the folder is new, so it can be searched at once.
        idx.getWriter().commit();
        // With unlockWhenUnused the writer is closed right away, which frees the write lock until
        // the next change.
        idx.releaseWriterIfUnused();
        // The searcher manager opens only after the first commit, so a committed index exists for
        // it to read.
        idx.searcherManager = new SearcherManager(idx.dir, null);
      } catch (IOException e) {
        throw new SearchEngineException("Could not open the search index of " + entityName + " in " + indexDir, e);
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Search indexes opened: " + this);
    }
  }

  @Override
  public synchronized void close() throws SearchEngineException {
    // Close goes on after an error, and only the last IOException is reported. The nested finally
    // blocks still close the writer and the directory when closing the searcher manager fails.
    IOException error = null;
    for (EntityIndex idx : indexes.values()) {
      try {
        try {
          if (idx.searcherManager != null) {
            idx.searcherManager.close();
          }
        } finally {
          try {
            if (idx.writer != null) {
              idx.writer.close();
              idx.writer = null;
            }
          } finally {
            idx.dir.close();
          }
        }
      } catch (IOException e) {
        error = e;
      }
    }
    // The map is cleared even on error, so any later call to getIndex fails for every entity.
    indexes.clear();
    if (error != null) {
      throw new SearchEngineException("Error closing the search indexes in " + indexDir, error);
    }
  }

  @Override
  public synchronized void index(String entityName, List<Object> objects) throws SearchEngineException {
    EntityIndex idx = getIndex(entityName);
    LuceneBridge bridge = bridges.get(entityName);
    try {
      // getWriter reopens a writer that was released, and it then holds the write lock until the
      // next commit.
      IndexWriter w = idx.getWriter();
      for (Object o : objects) {
        // The bridge must store the id under idPropName, because doc.get reads that stored field
        // to build the term that replaces any older copy of the document.
        Document doc = bridge.getDocument(o);
        // Replaces the document of the same id, if any
        w.updateDocument(new Term(idx.idPropName, doc.get(idx.idPropName)), doc);
      }
    } catch (IOException e) {
      throw new SearchEngineException("Could not index " + objects.size() + " object(s) of " + entityName, e);
    }
  }

  @Override
  public synchronized void purge(String entityName, Set<Object> ids) throws SearchEngineException {
    EntityIndex idx = getIndex(entityName);
    try {
      IndexWriter w = idx.getWriter();
      for (Object id : ids) {
        // The term text must match the way the bridge stores the id, so an id of 42 deletes the
        // documents whose field holds "42"; an id with no document is ignored.
        w.deleteDocuments(new Term(idx.idPropName, String.valueOf(id)));
      }
    } catch (IOException e) {
      throw new SearchEngineException("Could not purge ids " + ids + " of " + entityName, e);
    }
  }

  @Override
  public synchronized void commitChanges(String entityName) throws SearchEngineException {
    EntityIndex idx = getIndex(entityName);
    try {
      // A null writer means nothing has been staged since the last release, so the only step left
      // is the refresh.
      if (idx.writer != null) {
        idx.writer.commit();
        idx.releaseWriterIfUnused();
      }
      // maybeRefresh swaps in a new searcher only when the index has changed since the last one
      // was opened.
      idx.searcherManager.maybeRefresh();
    } catch (IOException e) {
      throw new SearchEngineException("Could not commit the search index of " + entityName, e);
    }
  }

  @Override
  public synchronized void drop(List<String> entityNames) throws SearchEngineException {
    // A failure stops the loop, and entities already dropped stay empty.
    for (String entityName : entityNames) {
      EntityIndex idx = getIndex(entityName);
      try {
        IndexWriter w = idx.getWriter();
        // Deleting everything and then committing empties the index right away, without waiting
        // for commitChanges.
        w.deleteAll();
        w.commit();
        idx.releaseWriterIfUnused();
        idx.searcherManager.maybeRefresh();
      } catch (IOException e) {
        throw new SearchEngineException("Could not drop the search index of " + entityName, e);
      }
    }
  }

  @Override
  public SearchResult<String> search(String entityName, LuceneQueryData queryData, String idPropertyName) throws SearchEngineException {
    EntityIndex idx = getIndex(entityName);
    try {
      IndexSearcher searcher = idx.searcherManager.acquire();
      try {
        // Example: start 20 and batch 10 give end 30, so the top 30 hits are collected and
        // positions 20 to 29 are returned. The long sum is capped at Integer.MAX_VALUE to avoid
        // overflow.
        int start = queryData.getStartIndex();
        // A negative batch size asks for every hit from the start index on
        int end = queryData.getBatchSize() < 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, (long) start + queryData.getBatchSize());
        // Lucene needs at least one hit to collect; the page itself may still be empty
        TopDocs topDocs = searcher.search(queryData.getQuery(), Math.max(1, end));
        List<String> ids = Lists.newArrayList();
        // When start is at or past the number of hits, the loop does not run and the page is
        // empty.
        for (int i = start; i < Math.min(end, topDocs.scoreDocs.length); i++) {
          // The id is read from the caller's field name, which is not necessarily the idPropName
          // the index writes under.
          ids.add(searcher.doc(topDocs.scoreDocs[i].doc).get(idPropertyName));
        }
        return new SearchResult<String>(ids);
      } finally {
        // The searcher is released in finally, so its reference is dropped even when reading hits
        // fails.
        idx.searcherManager.release(searcher);
      }
    } catch (IOException e) {
      throw new SearchEngineException("Error searching " + entityName + ": " + queryData, e);
    }
  }

  private EntityIndex getIndex(String entityName) throws SearchEngineException {
    EntityIndex idx = indexes.get(entityName);
    if (idx == null) {
      // The cause is null because no lower-level exception exists here.
      throw new SearchEngineException("No search index is open for the entity " + entityName + ": " + this, null);
    }
    return idx;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[indexDir=" + indexDir + ", version=" + version + ", unlockWhenUnused="
            + unlockWhenUnused + ", entities=" + indexes.keySet() + "]";
  }

  /**
   * The index folder, writer and searchers of one entity.
   */
  private class EntityIndex {
    private final Directory dir;
    private final String idPropName;
    private IndexWriter writer;
    private SearcherManager searcherManager;

    /**
     * entityName must be one of the entities given to the constructor; otherwise entityMds.get
     * returns null and the lookup of the identifier property fails.
     */
    EntityIndex(String entityName, Directory dir) {
      this.dir = dir;
      this.idPropName = entityMds.get(entityName).getIdentifierPropertyName();
    }

    IndexWriter getWriter() throws IOException {
      if (writer == null) {
        // CREATE_OR_APPEND keeps the documents already in the folder and creates a new index when
        // the folder holds none.
        IndexWriterConfig cfg = new IndexWriterConfig(version, analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        writer = new IndexWriter(dir, cfg);
      }
      return writer;
    }

    /**
     * Callers call this only after getWriter or after checking that writer is not null, because
     * the method closes writer without checking it.
     */
    void releaseWriterIfUnused() throws IOException {
      if (unlockWhenUnused) {
        writer.close();
        writer = null;
      }
    }
  }
}
