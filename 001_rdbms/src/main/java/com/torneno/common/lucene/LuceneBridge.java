package com.torneno.common.lucene;

import com.torneno.common.search.EntityMetadata;

import org.apache.lucene.document.Document;

/**
 * Turns instances of one indexed entity into Lucene documents. Implementations need a public no-arg
 * constructor.
 */
public interface LuceneBridge {
  /**
   * Metadata of the single entity whose instances this bridge turns into documents.
   */
  EntityMetadata getEntityMetadata();

  /**
   * The document must hold the identifier, as String.valueOf(id), in a stored, not analyzed field
   * named after the identifier property.
   */
  Document getDocument(Object entity);
}
