/*
 * Tests that changes to @Tracked entities are recorded as transaction records listing their entity
 * changes. The tests cover one record per committed transaction, reading records by id or after a
 * given id, a rollback leaving no trace, and a failed record write failing the commit. Each test
 * starts with the entity table and all transaction records cleared, so the highest record id
 * belongs to the test's own latest commit. mod() builds the text an expected change prints as.
 */
package com.torneno.rdbms.hb.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torneno.rdbms.hb.DaoTestSupport;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.TrackedThing;
import com.torneno.rdbms.hb.TrackedThingDao;

import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.junit.Before;
import org.junit.Test;

public class ChangeTrackingTest extends DaoTestSupport {
  private TrackedThingDao dao;
  private RdbmsTxnMetadataDao txnDao;

  @Before
  public void clear() throws Exception {
    // The table is cleared with SQL and the records through their DAO, so no earlier record is
    // mistaken for this test's.
    sql("delete from test_tracked_thing");
    dao = dsm.getDao(TrackedThingDao.class, as(USER));
    txnDao = dsm.getDao(RdbmsTxnMetadataDao.class, as(USER));
    inTx(() -> {
      txnDao.deleteAll();
      return null;
    });
  }

  /**
   * Read right after a commit, this is that commit's record id.
   */
  private long maxTxnId() {
    return inTx(() -> txnDao.getMaxTxnId());
  }

  @Test
  public void savingMergingAndDeletingATrackedEntityWritesOneTransactionEach() {
    Long id = inTx(() -> dao.create(new TrackedThing("t-1", "one", 1)));
    long created = maxTxnId();
    inTx(() -> {
      TrackedThing t = dao.get(id);
      t.setName("uno");
      dao.update(t);
      return null;
    });
    inTx(() -> {
      dao.delete(id);
      return null;
    });

    // The insert's record holds a single UPSERT.
    assertEquals("[" + mod("UPSERT", id, "t-1") + "]", inTx(() -> txnDao.get(created).getEntityMods().toString()));
    // Records after created: the update, which is also an UPSERT, and the delete. Two records, in
    // order.
    List<RdbmsTxnMetadata> later = inTx(() -> getTxns(created, 10));
    assertEquals(2, later.size());
    assertEquals("[" + mod("UPSERT", id, "t-1") + "]", later.get(0).getEntityMods().toString());
    assertEquals("[" + mod("DELETE", id, "t-1") + "]", later.get(1).getEntityMods().toString());
  }

  @Test
  public void transactionsFromTheStartBeginAtTheLowestStoredId() {
    inTx(() -> dao.create(new TrackedThing("t-1", "one", 1)));
    long first = maxTxnId();
    // The second insert's record gets id first + 1. For example, if first is 41, the remaining
    // record is 42.
    inTx(() -> dao.create(new TrackedThing("t-2", "two", 2)));
    inTx(() -> {
      txnDao.delete(first);
      return null;
    });
    // Starting from 0 after record first is deleted, the list begins at first + 1, the lowest id
    // still stored.
    List<RdbmsTxnMetadata> txns = inTx(() -> getTxns(0, 10));
    assertEquals(1, txns.size());
    assertEquals(first + 1, txns.get(0).getId().longValue());
  }

  @Test
  public void changesOfARolledBackTransactionAreNotRecordedWithTheNextOne() {
    Long keptId;
    // Its own session, so rollback and commit are driven directly on one session rather than
    // through inTx.
    Session s = ((HibernateEntityManagerFactory) dsm.getEntityManagerFactory()).getSessionFactory().openSession();
    try {
      s.beginTransaction();
      s.save(new TrackedThing("t-rolled-back", "gone", 1));
      s.getTransaction().rollback();
      // Clears the rolled-back entity from the session, so it is not written again with the next
      // transaction.
      s.clear();
      s.beginTransaction();
      keptId = (Long) s.save(new TrackedThing("t-kept", "kept", 2));
      s.getTransaction().commit();
    } finally {
      s.close();
    }
    long last = maxTxnId();
    // The last record lists only the kept entity.
    assertEquals("[" + mod("UPSERT", keptId, "t-kept") + "]", inTx(() -> txnDao.get(last).getEntityMods().toString()));
  }

  @Test
  public void changesWhoseRecordCannotBeSavedAreNotCommitted() throws Exception {
    // With the change table renamed away the record cannot be written. finally restores the name
    // so that later tests have the table.
    sql("rename table rdbms_entity_mod to test_entity_mod_away");
    try {
      inTx(() -> dao.create(new TrackedThing("t-1", "one", 1)));
      fail("the commit went through without its change record");
    } catch (HibernateException expected) {
    } finally {
      sql("rename table test_entity_mod_away to rdbms_entity_mod");
    }
    // Nothing was committed, so the uuid finds no entity.
    assertNull(inTx(() -> dao.getByUuid("t-1")));
  }

  @Test
  public void deletingAllTrackedEntitiesRecordsEachDeletion() {
    List<Long> ids = inTx(() -> Arrays.asList(dao.create(new TrackedThing("t-1", "one", 1)),
      dao.create(new TrackedThing("t-2", "two", 2))));
    inTx(() -> {
      // A single transaction whose record lists a DELETE for each entity, in the order they were
      // created.
      dao.deleteAll();
      return null;
    });
    long last = maxTxnId();
    assertEquals("[" + mod("DELETE", ids.get(0), "t-1") + ", " + mod("DELETE", ids.get(1), "t-2") + "]",
      inTx(() -> txnDao.get(last).getEntityMods().toString()));
  }

  /** A change as the listener logs it. */
  private static String mod(String op, Long id, String uuid) {
    // Formats a change the way a recorded change prints in the record's change list.
    return "EntityMod[" + op + " " + TrackedThing.class.getName() + " id=" + id + " uuid=" + uuid + "]";
  }

  private List<RdbmsTxnMetadata> getTxns(long sinceId, int batchSize) {
    try {
      return txnDao.getTxns(sinceId, batchSize);
    } catch (Exception e) {
      // Rethrows any exception unchecked, so the call can sit inside an inTx lambda.
      throw new IllegalStateException(e);
    }
  }
}
