package com.torneno.common.search;

import com.torneno.common.lucene.LuceneQueryData;

import java.util.List;
import java.util.Set;

/**
 * A full-text index holding one index per entity, each entity named by its entity name.
 */
public interface SearchEngine {
  /**
   * Opens (creating when missing) the index of each of the given entities.
   */
  void initialize(List<String> entityNames) throws SearchEngineException;

  /**
   * Closes what initialize opened.
   */
  void close() throws SearchEngineException;

  /**
   * Adds the objects to the entity's index, replacing the documents with the same ids. The
   * changes become visible with commitChanges.
   */
  void index(String entityName, List<Object> objects) throws SearchEngineException;

  /**
   * Removes the documents with the given ids from the entity's index.
   */
  void purge(String entityName, Set<Object> ids) throws SearchEngineException;

  /**
   * Makes the pending index changes of that one entity visible to search. Other entities' changes
   * stay pending.
   */
  void commitChanges(String entityName) throws SearchEngineException;

  /**
   * Removes every document of the given entities' indexes.
   */
  void drop(List<String> entityNames) throws SearchEngineException;

  /**
   * Returns the requested page of the values of idPropertyName of the matching documents.
   */
  SearchResult<String> search(String entityName, LuceneQueryData queryData, String idPropertyName) throws SearchEngineException;
}
