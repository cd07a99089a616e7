/*
 * Builds Hibernate Criteria queries whose projection list comes from the constants of an enum
 * implementing ProjectionFieldSupplier. Every public entry point ends in one private method, which
 * adds each constant's Projection and then sets both the list and the stored result transformer on
 * the Criteria.
 */
package com.torneno.rdbms;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.ResultTransformer;

public abstract class AbstractProjection {

  private final Supplier<Session> sessionSupplier;
  private final String entityName;
  private final ResultTransformer resultTransformer;

  public AbstractProjection(Supplier<Session> sessionSupplier, String entityName, ResultTransformer resultTransformer) {
    this.sessionSupplier = sessionSupplier;
    this.entityName = entityName;
    this.resultTransformer = resultTransformer;
  }

  /**
   * Calls the supplier on every invocation, so each new Criteria uses whatever session the
   * supplier returns at that moment.
   */
  public Session getSession() {
    return sessionSupplier.get();
  }

  public String getEntityName() {
    return entityName;
  }

  public ResultTransformer getResultTransformer() {
    return resultTransformer;
  }

  public <T extends Enum<T> & ProjectionFieldSupplier> Criteria makeProjectionCriteria(Class<T> fieldEnumClass) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    return makeProjectionCriteria(fieldEnumClass, criteria);
  }

  /**
   * Mutates and returns the caller's Criteria, replacing any projection or result transformer it
   * already had.
   */
  public <T extends Enum<T> & ProjectionFieldSupplier> Criteria makeProjectionCriteria(Class<T> fieldEnumClass, Criteria criteria) {
    return makeProjectionCriteriaInternal(fieldEnumClass, Set.of(), criteria);
  }

  public <T extends Enum<T> & ProjectionFieldSupplier> Criteria makeProjectionCriteriaWithExclusions(Class<T> fieldEnumClass, Set<T> enumsToExclude) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    return makeProjectionCriteriaInternal(fieldEnumClass, enumsToExclude, criteria);
  }

  private <T extends Enum<T> & ProjectionFieldSupplier> Criteria makeProjectionCriteriaInternal(Class<T> fieldEnumClass, Set<T> enumsToExclude, Criteria criteria) {
    ProjectionList projectionList = Projections.projectionList();
    // EnumSet.allOf iterates in ordinal order, so the projected columns follow the enum's
    // declaration order.
    for (T projectionFieldSupplier : EnumSet.allOf(fieldEnumClass)) {
      // A null exclusion set throws NullPointerException here, and an empty set keeps every
      // constant.
      if (!enumsToExclude.contains(projectionFieldSupplier)) {
        projectionList.add(projectionFieldSupplier.getProjection());
      }
    }

    criteria.setProjection(projectionList);
    criteria.setResultTransformer(getResultTransformer());
    return criteria;
  }

  public interface ProjectionFieldSupplier {
    Projection getProjection();
  }

}
