package com.torneno.rdbms.hb;

import com.torneno.common.query.AggregationFunction;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.RowCountProjection;
import org.hibernate.criterion.SimpleProjection;

/**
 * This class converts AggregationFunction enum types into Hibernate Projections types
 */
public class AggregationProjections {
  /**
   * Translates an aggregation function into a Hibernate projection
   *
   * @param af
   *          an AggregationFunction
   * @param propertyName
   *          the name of the property
   * @return a simple projection
   */
  public static SimpleProjection from(AggregationFunction af, String propertyName) {
    // COUNT ignores propertyName and counts rows. The other functions aggregate the named
    // property.
    switch (af) {
      case SUM:
        return Projections.sum(propertyName);
      case AVG:
        return Projections.avg(propertyName);
      case MAX:
        return Projections.max(propertyName);
      case MIN:
        return Projections.min(propertyName);
      case COUNT:
        return new RowCountProjection();
      default:
        // A null af throws NullPointerException at the switch, before this line is reached.
        throw new IllegalArgumentException("Unsupported aggregation function: " + af);
    }
  }
}
