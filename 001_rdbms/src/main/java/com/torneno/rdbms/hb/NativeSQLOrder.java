/*
 * Orders a Hibernate Criteria query by a raw SQL expression whose {property} placeholders become
 * column names when the SQL is rendered. The asc and desc factories choose the direction, and
 * toSqlString resolves each placeholder against the query's criteria.
 */
package com.torneno.rdbms.hb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Order;

/**
 * An order by an SQL expression in which each {property} placeholder is replaced by the column of
 * that property, e.g. "min(lower({name}))".
 */
public class NativeSQLOrder extends Order {
  private static final long serialVersionUID = 1L;
  /**
   * Captures the text between a pair of braces that contains no '}', so "{a.b}" captures "a.b".
   */
  private static final Pattern PROPERTY_PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

  private final String sqlExpression;
  private final boolean ascending;

  protected NativeSQLOrder(String sqlExpression, boolean ascending) {
    super(sqlExpression, ascending);
    this.sqlExpression = sqlExpression;
    this.ascending = ascending;
  }

  public static Order asc(String sqlExpression) {
    return new NativeSQLOrder(sqlExpression, true);
  }

  public static Order desc(String sqlExpression) {
    return new NativeSQLOrder(sqlExpression, false);
  }

  @Override
  public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
    Matcher m = PROPERTY_PLACEHOLDER.matcher(sqlExpression);
    StringBuffer sql = new StringBuffer();
    while (m.find()) {
      // Only the first column of the property is used, so a multi-column property contributes only
      // its first column.
      String column = criteriaQuery.getColumnsUsingProjection(criteria, m.group(1))[0];
      // quoteReplacement keeps a $ or \ in a column name from being read as a group reference.
      m.appendReplacement(sql, Matcher.quoteReplacement(column));
    }
    m.appendTail(sql);
    // If name maps to column this_.name, then "min(lower({name}))" in ascending order gives
    // "min(lower(this_.name)) asc".
    return sql.append(ascending ? " asc" : " desc").toString();
  }
}
