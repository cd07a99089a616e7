package com.torneno.rdbms.hb.track;

import static com.torneno.rdbms.hb.DaoTestSupport.USER;
import static com.torneno.rdbms.hb.DaoTestSupport.as;
import static com.torneno.rdbms.hb.DaoTestSupport.inTx;
import static org.junit.Assert.assertEquals;

import com.appian.dl.txn.TxnOpType;
import com.torneno.rdbms.hb.DaoTestSupport;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.TrackedThing;
import com.torneno.rdbms.hb.TrackedThingDao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChangeTrackingTest {
  private static DataSourceManagerHbImpl dsm;
  private TrackedThingDao dao;
  private RdbmsTxnMetadataDao txnDao;

  @BeforeClass
  public static void open() throws Exception {
    dsm = DaoTestSupport.open();
  }

  @AfterClass
  public static void close() {
    dsm.close();
  }

  @Before
  public void clear() throws Exception {
    DaoTestSupport.sql("delete from test_tracked_thing");
    dao = dsm.getDao(TrackedThingDao.class, as(USER));
    txnDao = dsm.getDao(RdbmsTxnMetadataDao.class, as(USER));
    inTx(dsm, () -> {
      txnDao.deleteAll();
      return null;
    });
  }

  private long maxTxnId() {
    return inTx(dsm, () -> txnDao.getMaxTxnId());
  }

  @Test
  public void savingMergingAndDeletingATrackedEntityWritesOneTransactionEach() {
    Long id = inTx(dsm, () -> dao.create(new TrackedThing("t-1", "one", 1)));
    long created = maxTxnId();
    inTx(dsm, () -> {
      TrackedThing t = dao.get(id);
      t.setName("uno");
      dao.update(t);
      return null;
    });
    inTx(dsm, () -> {
      dao.delete(id);
      return null;
    });

    String mod = " {urn:test}TrackedThing " + TrackedThing.class.getName() + " " + id + " t-1";
    assertEquals("[UPSERT" + mod + "]", inTx(dsm, () -> describe(txnDao.get(created).getEntityMods())));
    List<RdbmsTxnMetadata> later = inTx(dsm, () -> getTxns(created, 10));
    assertEquals(2, later.size());
    assertEquals("[UPSERT" + mod + "]", describe(later.get(0).getEntityMods()));
    assertEquals("[DELETE" + mod + "]", describe(later.get(1).getEntityMods()));
  }

  @Test
  public void transactionsFromTheStartBeginAtTheLowestStoredId() {
    inTx(dsm, () -> dao.create(new TrackedThing("t-1", "one", 1)));
    long first = maxTxnId();
    inTx(dsm, () -> dao.create(new TrackedThing("t-2", "two", 2)));
    inTx(dsm, () -> {
      txnDao.delete(first);
      return null;
    });
    List<RdbmsTxnMetadata> txns = inTx(dsm, () -> getTxns(0, 10));
    assertEquals(1, txns.size());
    assertEquals(first + 1, txns.get(0).getId().longValue());
  }

  @Test
  public void changesOfARolledBackTransactionAreNotRecordedWithTheNextOne() {
    Session s = ((HibernateEntityManagerFactory) dsm.getEntityManagerFactory()).getSessionFactory().openSession();
    try {
      s.beginTransaction();
      s.save(new TrackedThing("t-rolled-back", "gone", 1));
      s.getTransaction().rollback();
      s.clear();
      s.beginTransaction();
      s.save(new TrackedThing("t-kept", "kept", 2));
      s.getTransaction().commit();
    } finally {
      s.close();
    }
    long last = maxTxnId();
    List<EntityMod> mods = inTx(dsm, () -> new ArrayList<EntityMod>(txnDao.get(last).getEntityMods()));
    assertEquals(1, mods.size());
    assertEquals("t-kept", mods.get(0).getValueUuid());
  }

  @Test
  public void deletingAllTrackedEntitiesRecordsEachDeletion() {
    inTx(dsm, () -> {
      dao.create(new TrackedThing("t-1", "one", 1));
      return dao.create(new TrackedThing("t-2", "two", 2));
    });
    inTx(dsm, () -> {
      dao.deleteAll();
      return null;
    });
    long last = maxTxnId();
    List<EntityMod> mods = inTx(dsm, () -> new ArrayList<EntityMod>(txnDao.get(last).getEntityMods()));
    assertEquals(2, mods.size());
    assertEquals(TxnOpType.DELETE, mods.get(0).getOp());
    assertEquals(TxnOpType.DELETE, mods.get(1).getOp());
  }

  private List<RdbmsTxnMetadata> getTxns(long sinceId, int batchSize) {
    try {
      return txnDao.getTxns(sinceId, batchSize);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String describe(List<EntityMod> mods) {
    List<String> s = new ArrayList<String>();
    for (EntityMod m : mods) {
      s.add(m.getOp() + " " + m.getEntityTypeQName() + " " + m.getEntityName() + " " + m.getValueId() + " " + m.getValueUuid());
    }
    return s.toString();
  }
}
