/*
 * Describes how one entity is indexed for search: its class, which also supplies its name, plus
 * the name and class of its identifier property and, optionally, of its last-modified property.
 * Instances are immutable and read only through getters. getEntityNames turns a set of them into
 * the list of names that SearchEngine methods such as initialize and drop take.
 */
package com.torneno.common.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Names an indexed entity, its identifier property and, for delta loading, its "last modified"
 * property. The entity name is the entity class name.
 */
public class EntityMetadata {
  private final Class<?> entityClass;
  private final String identifierPropertyName;
  private final Class<?> identifierPropertyClass;
  private final String lastModifiedPropertyName;
  private final Class<?> lastModifiedPropertyClass;

  /**
   * Leaves both last-modified fields null, so toString then ends with lastModified=null (null).
   */
  public EntityMetadata(Class<?> entityClass, String identifierPropertyName, Class<?> identifierPropertyClass) {
    this(entityClass, identifierPropertyName, identifierPropertyClass, null, null);
  }

  public EntityMetadata(Class<?> entityClass, String identifierPropertyName, Class<?> identifierPropertyClass,
          String lastModifiedPropertyName, Class<?> lastModifiedPropertyClass) {
    this.entityClass = entityClass;
    this.identifierPropertyName = identifierPropertyName;
    this.identifierPropertyClass = identifierPropertyClass;
    this.lastModifiedPropertyName = lastModifiedPropertyName;
    this.lastModifiedPropertyClass = lastModifiedPropertyClass;
  }

  /**
   * Uses the fully qualified class name, e.g. com.torneno.embedded.EmbeddedSailTheme, not the
   * simple name.
   */
  public String getEntityName() {
    return entityClass.getName();
  }

  public String getIdentifierPropertyName() {
    return identifierPropertyName;
  }

  public Class<?> getIdentifierPropertyClass() {
    return identifierPropertyClass;
  }

  public String getLastModifiedPropertyName() {
    return lastModifiedPropertyName;
  }

  public Class<?> getLastModifiedPropertyClass() {
    return lastModifiedPropertyClass;
  }

  /**
   * The entity names in the set's iteration order.
   */
  public static List<String> getEntityNames(Set<EntityMetadata> entities) {
    // Presized to the set's size; an empty set gives an empty list. Two distinct metadata objects
    // for the same class both stay in the set, because equals is not overridden, so the same name
    // can appear twice.
    List<String> names = new ArrayList<String>(entities.size());
    for (EntityMetadata md : entities) {
      names.add(md.getEntityName());
    }
    return names;
  }

  @Override
  public String toString() {
    return "EntityMetadata[entityName=" + getEntityName() + ", id=" + identifierPropertyName + " (" + identifierPropertyClass
            + "), lastModified=" + lastModifiedPropertyName + " (" + lastModifiedPropertyClass + ")]";
  }
}
