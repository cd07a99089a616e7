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
 * Translates a {@link GenericFilter} to a {@link Criterion}
 */
public final class JpaPredicateBuilder {
  private JpaPredicateBuilder() {}

  /**
   * Helper method to turn filter into a restriction
   * @param aliasedPathToField Aliased path to field  (i.e. field is in aliased entity a: a.name --> JpaPredicateBuilder.createRestriction("a.name", filter, false);)
   * @param filter Filter to create restriction for
   * @param isMany True if dealing with a *-to-Many relationship (as opposed to a *-to-One)
   * @return Criterion created
   */
  public static Criterion createRestriction(String aliasedPathToField, GenericFilter filter, boolean isMany) {
    final String field          = aliasedPathToField;
    final FilterOperator operator = filter.getOperator();
    final Object operand          = filter.getValue();
    Criterion cri = null;

    switch (operator) {
      case EQUALS:
      case NOT_EQUALS:
        cri = Restrictions.eq(field, operand);
        if (operator == FilterOperator.NOT_EQUALS) {
          cri = Restrictions.not(cri);
        }
        break;
      case LESS_EQUALS_THAN:
        cri = Restrictions.le(field, operand);
        break;
      case LESS_THAN:
        cri = Restrictions.lt(field, operand);
        break;
      case GREATER_EQUALS_THAN:
        cri = Restrictions.ge(field, operand);
        break;
      case GREATER_THAN:
        cri = Restrictions.gt(field, operand);
        break;
      case STARTS_WITH:
      case NOT_STARTS_WITH:
        // LIKE operators call toString on the operand, so a null value throws here.
        cri = new AppianLikeExpression(field, operand.toString(), MatchMode.START, true);
        if (operator == FilterOperator.NOT_STARTS_WITH) {
          cri = Restrictions.not(cri);
        }
        break;
      case ENDS_WITH:

      case NOT_ENDS_WITH: cri = new AppianLikeExpression(field, operand.toString(), MatchMode.END, true);
        if (operator == FilterOperator.NOT_ENDS_WITH) {
          cri = Restrictions.not(cri);
        }
        break;
      case INCLUDES:
      case NOT_INCLUDES:
        cri = new AppianLikeExpression(field, operand.toString(), MatchMode.ANYWHERE, true);
        if (operator == FilterOperator.NOT_INCLUDES) {
          cri = Restrictions.not(cri);
        }
        break;
      case IS_NULL:
      case NOT_NULL:
        // For to-many fields, IS_NULL checks for an empty collection instead of a null column.
        if (isMany) {
          cri = Restrictions.isEmpty(field);
        } else {
          cri = Restrictions.isNull(field);
        }

        if (operator == FilterOperator.NOT_NULL) {
          cri = Restrictions.not(cri);
        }
        break;

      case IN:
        final Collection<?> inOperands = (Collection<?>) operand;
        if (Iterables2.isNullOrEmpty(inOperands)) {
          // An "IN" with no values can't be queried, so use a restriction that matches nothing instead.
          return Restrictions.sqlRestriction("1=0");
        }

        cri =  HibernateUtils.createInConstraint(field, inOperands);
        break;

      case NOT_IN:
        final Collection<?> notInOperands = (Collection<?>) operand;
        if (Iterables2.isNullOrEmpty(notInOperands)) {
          // A "NOT IN" with no values is always true, so no restriction is added.
          return null;
        }
        cri = Restrictions.not(HibernateUtils.createInConstraint(field, notInOperands));
        break;

      case BETWEEN:
        final Collection<?> betweenOperands = (Collection<?>) operand;
        // The first two elements become low and high, and both bounds are inclusive in SQL
        // BETWEEN; fewer than two elements throws.
        Iterator<?> it = betweenOperands.iterator();
        Object lo = it.next();
        Object hi = it.next();
        cri = Restrictions.between(field, lo, hi);
        break;

      default:
        throw new UnsupportedOperationException(operator.getSymbol());
    }
    return cri;
  }

}
