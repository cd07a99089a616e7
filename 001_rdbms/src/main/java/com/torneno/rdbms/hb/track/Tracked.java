package com.torneno.rdbms.hb.track;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class whose creations, updates and deletions are recorded in the transaction
 * metadata ({@link RdbmsTxnMetadata}). The class must implement HasTypeQName and Uuid.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tracked {
}
