package com.torneno.rdbms.hb;

import java.util.Comparator;
import java.util.function.Function;

import org.hibernate.criterion.Order;

/**
 * Stores information about how to perform a sort on 2 sides after both sides have been gotten
 */
public class OrderAlsoInMemory<I, R extends Comparable<? super R>>
{
  private final boolean ascending;
  private final boolean ignoreCase;
  private final String propertyName;
  private final Function<? super I, ? extends R> propertyGetter;

  public OrderAlsoInMemory(
      String propertyName,
      boolean ascending,
      boolean isIgnoreCase,
      Function<? super I, ? extends R> propertyGetter)
  {
    this.propertyName = propertyName;
    this.ascending = ascending;
    this.ignoreCase = isIgnoreCase;
    this.propertyGetter = propertyGetter;
  }

  /**
   * The asc and desc factories never set ignoreCase; use the constructor to get a case-insensitive
   * sort.
   */
  public static <I, R extends Comparable<? super R>> OrderAlsoInMemory<I, R> asc(
      String propertyName,
      Function<? super I, ? extends R> propertyGetter)
  {
    return new OrderAlsoInMemory<I, R>(propertyName, true, false, propertyGetter);
  }

  public static <I, R extends Comparable<? super R>> OrderAlsoInMemory<I, R> desc(
      String propertyName,
      Function<? super I, ? extends R> propertyGetter)
  {
    return new OrderAlsoInMemory<I, R>(propertyName, false, false, propertyGetter);
  }

  public boolean isAscending()
  {
    return ascending;
  }

  public boolean isIgnoreCase()
  {
    return ignoreCase;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  public Function<? super I, ? extends R> getPropertyGetter()
  {
    return propertyGetter;
  }

  /**
   * Creates an {@link Order} that matches this comparator
   *
   * @return order
   */
  public Order makeOrder()
  {
    // The database sort and getComparator must stay in step, because rows sorted by the query and
    // rows sorted in memory are merged or compared as one order.
    Order order = ascending ? Order.asc(propertyName) : Order.desc(propertyName);
    if (ignoreCase)
    {
      order.ignoreCase();
    }
    return order;
  }

  /**
   * Create a comparator that matches the order by passed in
   *
   * @return comparator
   */
  public Comparator<I> getComparator()
  {
    // Case-insensitive order reuses String.CASE_INSENSITIVE_ORDER, so ignoreCase only works when
    // the getter returns String; any other type fails with ClassCastException while comparing.
    Comparator<R> inner = ignoreCase ? (Comparator<R>) String.CASE_INSENSITIVE_ORDER : Comparator.<R> naturalOrder();
    if (!ascending)
    {
      inner = inner.reversed();
    }
    // Null elements and null property values both sort last.
    return Comparator.nullsLast(Comparator.comparing(propertyGetter, Comparator.nullsLast(inner)));
  }
}
