package com.torneno.common.lucene;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity whose rows are kept in the data source's search index; the bridge turns an
 * instance into its Lucene document.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexedInLucene {
  /**
   * Needs a public no-arg constructor; runtime retention keeps this annotation readable by
   * reflection.
   */
  Class<? extends LuceneBridge> bridge();
}
