/*
 * Pages through the ids of every document in an entity's search index, using a match-all query
 * with one page per getPage call. The page iterator base class supplies the PagingInfo. Each
 * string id that the search engine returns is converted to the id class before the page is
 * returned. A search failure and a failed conversion both surface as IllegalStateException.
 */
package com.torneno.rdbms.hb.search;

import com.torneno.common.collect.PageIterator;
import com.torneno.common.lucene.LuceneQueryData;
import com.torneno.common.search.SearchEngine;
import com.torneno.common.search.SearchEngineException;
import com.torneno.rdbms.hb.AbstractPageIterator;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.lucene.search.MatchAllDocsQuery;

/**
 * Pages through the ids of all the documents in an entity's search index, in index order. The ids
 * are stored as strings in the index and are turned back into the identifier class (String, or a
 * class with a static valueOf(String), e.g. Long).
 */
public class IdLoaderLuceneImpl<I> extends AbstractPageIterator<I> implements PageIterator<I> {
  private final String entityName;
  private final String idPropName;
  private final Class<?> idClass;
  private final SearchEngine searchEngine;

  public IdLoaderLuceneImpl(String entityName, String idPropName, Class<?> idClass, int batchSize, SearchEngine searchEngine) {
    super(null, batchSize);
    this.entityName = entityName;
    this.idPropName = idPropName;
    this.idClass = idClass;
    this.searchEngine = searchEngine;
  }

  @Override
  protected List<I> getPage(PagingInfo pagingParams) {
    // The query matches every document; the requested page's start index and batch size are passed
    // along with it, so which documents come back depends on the page asked for.
    LuceneQueryData q = new LuceneQueryData(new MatchAllDocsQuery(), pagingParams.getStartIndex(), pagingParams.getBatchSize());
    List<String> ids;
    try {
      ids = searchEngine.search(entityName, q, idPropName).getResults();
    } catch (SearchEngineException e) {
      throw new IllegalStateException("Could not load ids from the search index: " + this, e);
    }
    // The capacity equals the result count; an empty result gives an empty page.
    List<I> page = Lists.newArrayListWithCapacity(ids.size());
    for (String id : ids) {
      page.add(toId(id));
    }
    return page;
  }

  /**
   * A string that is already an instance of the id class, such as a String id, is returned
   * unchanged. Any other class needs a public static valueOf(String), so for Long, "42" becomes
   * 42L. A missing method or a parse failure (wrapped by reflection) becomes IllegalStateException
   * naming the id and the class.
   */
  @SuppressWarnings("unchecked")
  private I toId(String id) {
    if (idClass.isInstance(id)) {
      return (I) id;
    }
    try {
      return (I) idClass.getMethod("valueOf", String.class).invoke(null, id);
    } catch (Exception e) {
      throw new IllegalStateException("Could not convert the id \"" + id + "\" to " + idClass.getName(), e);
    }
  }

  @Override
  public String toString() {
    // Includes the base class's text so the current paging state shows up in error messages.
    return "IdLoaderLuceneImpl[entityName=" + entityName + ", idPropName=" + idPropName + ", idClass=" + idClass
            + ", " + super.toString() + "]";
  }
}
