/*
 * Tests the Hibernate DAO for test_tracked_thing through the manager that DaoTestSupport opens.
 * Each test starts from an emptied table and a DAO bound to USER, and every unit of work runs in
 * its own transaction through inTx. Covered are create, get, update, lookups and delete, the audit
 * user, refusal of a caller with no user, filtering, sorting, paging, projection and totals of
 * GenericQuery, lookups split over several IN lists, association fetching, and the error for an
 * entity with no DAO.
 */
package com.torneno.rdbms.hb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Projection;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.user.User;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.junit.Before;
import org.junit.Test;

public class GenericDaoHbImplTest extends DaoTestSupport {
  private TrackedThingDao dao;

  @Before
  public void clear() throws Exception {
    sql("delete from test_tracked_thing");
    // The DAO is bound to USER, whose id 7 is what the update audit info is checked against.
    dao = dsm.getDao(TrackedThingDao.class, as(USER));
  }

  /**
   * Creates one entity per name in a single transaction; uuid is "t-" plus the index and score is
   * the index, so create("x", "y") gives t-0 with score 0 and t-1 with score 1. Returns the ids in
   * that order.
   */
  private List<Long> create(String... names) {
    return inTx(() -> {
      List<Long> ids = new ArrayList<Long>();
      for (int i = 0; i < names.length; i++) {
        ids.add(dao.create(new TrackedThing("t-" + i, names[i], i)));
      }
      return ids;
    });
  }

  @Test
  public void createGetUpdateLookUpAndDelete() {
    Long id = create("first").get(0);
    inTx(() -> {
      TrackedThing t = dao.get(id);
      assertEquals("first", t.getName());
      assertEquals(Long.valueOf(7), t.getAuditInfo().getUpdatedBy().getId());
      t.setName("renamed");
      dao.update(t);
      return null;
    });
    inTx(() -> {
      assertEquals("renamed", dao.getByUuid("t-0").getName());
      // Only UUIDs that exist appear in the map; the unknown "t-none" is left out.
      assertEquals(Collections.singletonMap("t-0", id), dao.getIdsFromUuids("t-0", "t-none"));
      assertEquals(id, dao.getListByProperty("name", Arrays.asList("renamed"), Collections.<String, FetchMode>emptyMap()).get(0).getId());
      dao.delete(id);
      return null;
    });
    // A null from get in a fresh transaction shows the delete was committed.
    assertNull(inTx(() -> dao.get(id)));
  }

  @Test
  public void callerWithoutUserIsRefused() {
    TrackedThingDao anonymous = dsm.getDao(TrackedThingDao.class, as(new SecurityContext(null, null, false)));
    try {
      // The SecurityException passes out of inTx after its finally block rolls back, and the
      // lookup below shows nothing was saved.
      inTx(() -> anonymous.create(new TrackedThing("t-x", "x", 0)));
      fail();
    } catch (SecurityException expected) {
    }
    assertNull(inTx(() -> dao.getByUuid("t-x")));
  }

  @Test
  public void queryReturnsTheFilteredSortedPagedAndProjectedRowsAndTheirTotal() {
    List<Long> ids = create("alpha", "Beta", "gamma", "delta", "epsilon", "zeta", "eta");
    // alpha (score 0, no e) and gamma (no e) fail the filter, leaving five. Every survivor has
    // only a lower-case e, so the upper-case "E" must match regardless of case.
    Criteria scoreAndName = new LogicalExpression<TypedValue>(LogicalOperator.AND, Arrays.<Criteria>asList(
      new GenericFilter<TypedValue>("score", FilterOperator.GREATER_EQUALS_THAN, new TypedValue(AppianTypeLong.INTEGER, 1)),
      new GenericFilter<TypedValue>("name", FilterOperator.INCLUDES, new TypedValue(AppianTypeLong.STRING, "E"))));
    Projection<Column> projection = new Projection<Column>(Arrays.asList(new Column("name"), new Column("id")));
    SortInfo byName = new SortInfo("name", true);

    // Beta, delta, epsilon, eta, zeta: a full page after the first
    PropertiesSubset page = inTx(() -> dao.query(new GenericQuery(scoreAndName, projection, new PagingInfo(2, 2, byName))));
    // PagingInfo(2, 2) starts at index 2 and takes two rows; each row is [name, id] in projection
    // order, then flattened.
    assertEquals(Arrays.asList("epsilon", ids.get(4), "eta", ids.get(6)), flatten(page.getResults()));
    assertEquals(5, page.getTotalCount());

    // all seven (nothing is excluded by an empty NOT IN): a short last page
    Criteria notInNothing = new GenericFilter<TypedValue>("name", FilterOperator.NOT_IN,
      new TypedValue(AppianTypeLong.LIST_OF_STRING, new String[0]));
    // Starting at index 4 in name order leaves only the last three of the seven, eta, gamma and
    // zeta, while the total still counts all seven.
    PropertiesSubset lastPage = inTx(() -> dao.query(new GenericQuery(notInNothing, projection, new PagingInfo(4, 4, byName))));
    assertEquals(Arrays.asList("eta", ids.get(6), "gamma", ids.get(2), "zeta", ids.get(5)), flatten(lastPage.getResults()));
    assertEquals(7, lastPage.getTotalCount());

    // none: the negation of an empty NOT IN
    Criteria notNotInNothing = new LogicalExpression<TypedValue>(LogicalOperator.NOT, Arrays.<Criteria>asList(notInNothing));
    // Only the total is checked: the negation of a filter that matches every row matches none.
    assertEquals(0, inTx(() -> dao.query(new GenericQuery(notNotInNothing, projection, new PagingInfo(0, 4, byName)))).getTotalCount());
  }

  @Test
  public void lookupsOverMoreValuesThanOneInListHoldsSpanAllValues() {
    create("a", "b", "a", "c", "b");
    Set<String> uuids = new LinkedHashSet<String>(Arrays.asList("t-0", "t-1", "t-2", "t-3", "t-4"));
    // With at most two values per IN list, the five UUIDs need three lists. The names a, b, a, c,
    // b give 3 distinct values and a most common count of 2, and the first three rows by name are
    // a, a, b with a total of 5.
    HibernateUtils.setInOperatorMaxListSize(2);
    try {
      inTx(() -> {
        assertEquals(3, dao.countDistinctFiltered("name", "uuid", uuids));
        assertEquals(2, dao.getCountOfMostCommonValueFiltered("name", "uuid", uuids));
        PropertiesSubset page = dao.getColumnsByUuid(uuids, new PagingInfo(0, 3, new SortInfo("name", true)), Arrays.asList("id", "name"));
        assertEquals(Arrays.asList("a", "a", "b"), page.getColumnValuesByIndex(1));
        assertEquals(5, page.getTotalCount());
        return null;
      });
    } finally {
      // Resets the static limit to 1000 so later tests in this JVM are not split into two-value
      // lists.
      HibernateUtils.setInOperatorMaxListSize(1000);
    }
  }

  @Test
  public void listByPropertyFetchesTheGivenAssociations() {
    inTx(() -> {
      TrackedThing parent = new TrackedThing("t-parent", "parent", 0);
      dao.create(parent);
      TrackedThing child = new TrackedThing("t-child", "child", 1);
      child.setParent(parent);
      return dao.create(child);
    });
    // The child is used after its transaction has ended, so an initialized parent shows it was
    // loaded by the JOIN fetch rather than left lazy.
    TrackedThing child = inTx(() -> dao.getListByProperty("uuid", Arrays.asList("t-child"),
      Collections.singletonMap("parent", FetchMode.JOIN)).get(0));
    assertTrue(Hibernate.isInitialized(child.getParent()));
  }

  @Test(expected = IllegalStateException.class)
  public void daoForAnEntityWithoutDaoIsRefusedClearly() {
    // User is mapped as an entity, but DaoTestSupport registers no DAO for it, so the manager
    // throws IllegalStateException.
    dsm.getDaoForEntity(User.class, as(USER));
  }

  /**
   * Appends each row's values in order, turning [[name, id], [name, id]] into [name, id, name,
   * id].
   */
  private static List<Object> flatten(List<Object[]> rows) {
    List<Object> values = new ArrayList<Object>();
    for (Object[] row : rows) {
      values.addAll(Arrays.asList(row));
    }
    return values;
  }
}
