/*
 * Turns one generic filter on a mapped property into a Hibernate criterion. Each negated operator
 * shares its case with the positive form and wraps the result in a negation. Comparisons and
 * equality pass the operand through unchanged. Like operators use its string form, and IN, NOT_IN
 * and BETWEEN expect a collection.
 */
package com.torneno.rdbms.hb.query;

import com.appian.core.collections.Iterables2;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericFilter;
import com.torneno.rdbms.hb.AppianLikeExpression;
import com.torneno.rdbms.hb.HibernateUtils;

import java.util.Collection;
import java.util.Iterator;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Creates Hibernate criterion for given domain - {@link GenericFilter}
 */
public class CriterionBuilder {

  /**
   * isMany switches the null checks to collection-emptiness checks. For the like operators the
   * operand must be non-null, since toString is called on it.
   */
  public static Criterion createRestriction(String property, GenericFilter genericFilter, boolean isMany) {
    String field = property;
    FilterOperator operator = genericFilter.getOperator();
    Object operand = genericFilter.getValue();

    Criterion cri = null;
    // For example, NOT_EQUALS with operand 5 becomes not(field = 5), built from the EQUALS
    // restriction.
    switch (operator) {
      case GREATER_EQUALS_THAN:
        return Restrictions.ge(field, operand);
      case GREATER_THAN:
        return Restrictions.gt(field, operand);
      case LESS_EQUALS_THAN:
        return Restrictions.le(field, operand);
      case LESS_THAN:
        return Restrictions.lt(field, operand);
      case IS_NULL:
      case NOT_NULL:
        // On a collection property, "null" means the collection has no elements, and NOT_NULL
        // means it has some.
        if (isMany) {
          cri = Restrictions.isEmpty(field);
        } else {
          cri = Restrictions.isNull(field);
        }
        if (operator == FilterOperator.NOT_NULL) {
          cri = Restrictions.not(cri);
        }
        return cri;
      case EQUALS:
      case NOT_EQUALS:
        cri = Restrictions.eq(field, operand);
        if (operator == FilterOperator.NOT_EQUALS) {
          cri = Restrictions.not(cri);
        }
        return cri;
      case STARTS_WITH:
      case NOT_STARTS_WITH:
        // START mode appends the wildcard, so "ab" matches as "ab%". END gives "%ab" and ANYWHERE
        // gives "%ab%".
        cri = new AppianLikeExpression(field, operand.toString(), MatchMode.START, true);
        if (operator == FilterOperator.NOT_STARTS_WITH) {
          cri = Restrictions.not(cri);
        }
        return cri;
      case ENDS_WITH:
      case NOT_ENDS_WITH:
        cri = new AppianLikeExpression(field, operand.toString(), MatchMode.END, true);
        if (operator == FilterOperator.NOT_ENDS_WITH) {
          cri = Restrictions.not(cri);
        }
        return cri;
      case INCLUDES:
      case NOT_INCLUDES:
        cri = new AppianLikeExpression(field, operand.toString(), MatchMode.ANYWHERE, true);
        if (operator == FilterOperator.NOT_INCLUDES) {
          cri = Restrictions.not(cri);
        }
        return cri;
      case IN: {
        Collection<?> operands = (Collection<?>) operand;
        // A null or empty list matches no rows. It is expressed as an always-false SQL condition
        // instead of an in-constraint with no values.
        if (Iterables2.isNullOrEmpty(operands)) {
          return Restrictions.sqlRestriction("1=0"); // false
        }
        return HibernateUtils.createInConstraint(field, operands);
      }
      case NOT_IN:
        Collection<?> operands = (Collection<?>) operand;
        if (Iterables2.isNullOrEmpty(operands)) {
          // An empty NOT IN list matches everything, so it becomes an always-true SQL condition.
          return Restrictions.sqlRestriction("1=1"); // true
        }
        return Restrictions.not(HibernateUtils.createInConstraint(field, operands));
      case BETWEEN:
        Collection<?> betweenOperands = (Collection<?>) operand;
        // Only the first two elements are used, in iteration order, as the lower and upper bounds,
        // both inclusive. Fewer than two elements throws NoSuchElementException.
        Iterator<?> it = betweenOperands.iterator();
        Object lo = it.next();
        Object hi = it.next();

        return Restrictions.between(field, lo, hi);
      default:
        // Any operator not handled above fails, with the operator's symbol as the message.
        throw new UnsupportedOperationException(operator.getSymbol());
    }
  }

}
