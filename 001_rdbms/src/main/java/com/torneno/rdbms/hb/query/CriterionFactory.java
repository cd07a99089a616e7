package com.torneno.rdbms.hb.query;

import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for Hibernate Criterion objects. 
 * <p>
 * Converts our generic query criteria into a Hibernate {@link Criterion}. 
 * <p>
 * The factory delegates creation of {@link Filter} criterion to {@link FilterToCriterionConverter#fromFilter(Criteria, Filter)}.
 * One may thus override the latter to provide a specialized behavior for single criterion conversion. 
 * 
 */
public class CriterionFactory<T> {
  
  /**
   * Every leaf Filter is converted by this converter; logical expressions are handled here.
   */
  private final FilterToCriterionConverter<T> converter;

  public CriterionFactory(FilterToCriterionConverter<T> converter) {
    this.converter = converter;
  }

  /**
   * Creates Criterion either from a complex criteria -e.g. logical expressions of AND/OR/NOT operator- or
   * from a simple criteria - e.g a Filter. Logical expressions are processed recursively.
   * @param criteria the Hibernate criteria
   * @param rootCriteria the query criteria to convert
   * @return Criterion
   */
  
  public Criterion createCriterion(Criteria criteria, com.torneno.common.query.Criteria rootCriteria) {
    if(rootCriteria instanceof LogicalExpression) {
      LogicalExpression<T> logicalExpression = (LogicalExpression<T>) rootCriteria;
      return getCriterionForLogicalOp(criteria, logicalExpression);
    }
    else if(rootCriteria instanceof Filter) {
      Filter<T> filter = (Filter<T>) rootCriteria;
      return converter.fromFilter(criteria, filter);
    }
    else {
      // Null criteria also end here, because instanceof is false for null.
      throw new UnsupportedOperationException("Query Entity API doesn't support this type of criteria: " + rootCriteria);
    }
  }
 
  /**
   * Recursive method for processing Logical Criteria using Hibernate Conjunction and Disjunction for
   * AND and OR respectively, and negation for NOT. 
   * @param hbCriteria the Hibernate criteria
   * @param logicalExpression the logical expression to convert
   * @return the resulting Criterion
   */
  private Criterion getCriterionForLogicalOp(Criteria hbCriteria,  LogicalExpression<T> logicalExpression) {
    LogicalOperator op = logicalExpression.getOperator();
    switch (op) {
    case AND:
      return addCriteriaToJunction(hbCriteria, logicalExpression, Restrictions.conjunction());
    case OR:
      return addCriteriaToJunction(hbCriteria, logicalExpression, Restrictions.disjunction());
    case NOT:
      // NOT negates only its first condition; any other conditions are ignored.
      Criterion criterion = this.createCriterion(hbCriteria, logicalExpression.getConditions().get(0));
      return Restrictions.not(criterion);
    default:
      throw new UnsupportedOperationException("The Query Entity API doesn't support this type of operator: " + op);
    }
  }
  
  private Junction addCriteriaToJunction(Criteria hbCriteria, LogicalExpression<T> logicalExpression, Junction junction) {
    for (com.torneno.common.query.Criteria c : logicalExpression.getConditions()) {
      Criterion criterion = this.createCriterion(hbCriteria, c); 
        // Null criteria are skipped, so they impose no condition inside AND or OR. An AND or OR
        // left empty adds no restriction.
        if(criterion!=null)
          junction.add(criterion);
    }
    return junction;
  }

  public static interface FilterToCriterionConverter<T> {
    Criterion fromFilter(Criteria criteria, Filter<T> filter);
  }

}
