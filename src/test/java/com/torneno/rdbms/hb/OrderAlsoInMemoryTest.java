/*
 * Checks the comparator that OrderAlsoInMemory gives for sorting in memory. Rows are one-element
 * arrays, the lambda supplies each row's value, and a null value must sort after every other value
 * both ascending and descending.
 */
package com.torneno.rdbms.hb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class OrderAlsoInMemoryTest {

  @Test
  public void nullPropertyValuesSortLastInEitherDirection() {
    Function<String[], String> name = row -> row[0];
    String[] b = {"b"};
    String[] none = {null};
    String[] a = {"A"};
    List<String[]> rows = new ArrayList<String[]>(Arrays.asList(b, none, a));
    // 'A' (65) sorts before 'b' (98) whether case is compared or ignored, so the expected order is
    // A, b, then the null row.
    rows.sort(new OrderAlsoInMemory<String[], String>("name", true, true, name).getComparator());
    assertEquals(Arrays.asList(a, b, none), rows);
    // Descending reverses the two strings but keeps the null row last.
    rows.sort(OrderAlsoInMemory.desc("name", name).getComparator());
    assertEquals(Arrays.asList(b, a, none), rows);
  }
}
