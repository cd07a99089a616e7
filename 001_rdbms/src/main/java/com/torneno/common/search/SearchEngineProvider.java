package com.torneno.common.search;

/**
 * Gives the search engine of a data source; null when search is not enabled.
 */
public interface SearchEngineProvider {
  /**
   * Callers must check for null before using the engine.
   */
  SearchEngine get();
}
