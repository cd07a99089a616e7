package com.torneno.common.persistence;

/**
 * Basic persistence operations on entities of type T with identifiers of type I.
 */
public interface GenericDao<T, I> {
  /**
   * Returns the identifier of the stored entity.
   */
  I create(T o);

  /**
   * @return the entity with the given id, or null if there is none
   */
  T get(I id);

  void update(T o);

  void delete(I id);

  void deleteAll();
}
