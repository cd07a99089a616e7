/*
 * Checks that Hibernate writes made through the DAO reach the search index only when they are
 * committed. Each test gets a new manager for SearchNote with its index in a temporary folder, and
 * tearDown closes it. The steps run in order on one note: insert, update and delete, each
 * committed, become visible to findIds, while a rolled-back insert does not.
 */
package com.torneno.rdbms.hb.search;

import static org.junit.Assert.assertEquals;

import com.torneno.rdbms.hb.DataSourceManagerHbImpl;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexingHibernateEventListenerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DataSourceManagerHbImpl dsm;
  private SearchNote.Dao dao;

  @Before
  public void setUp() throws Exception {
    dsm = SearchNote.newManager(tmp.newFolder("index"), 0);
    dao = dsm.getDao(SearchNote.Dao.class, SearchNote.ADMIN);
  }

  @After
  public void tearDown() {
    dsm.close();
  }

  @Test
  public void committedInsertUpdateAndDeleteReachTheIndexARolledBackInsertDoesNot() {
    dsm.beginTransaction();
    Long id = dao.create(new SearchNote("Alpha beta"));
    dsm.commitTransaction();
    // After the commit, the note's id is found by a word of its title.
    assertEquals(Arrays.asList(id.toString()), dao.findIds("alpha"));

    dsm.beginTransaction();
    SearchNote n = dao.get(id);
    n.setTitle("Gamma");
    dao.update(n);
    dsm.commitTransaction();
    // The old word is gone after the update, so the note's document was replaced, not added
    // alongside the old one.
    assertEquals(Collections.emptyList(), dao.findIds("alpha"));
    assertEquals(Arrays.asList(id.toString()), dao.findIds("gamma"));

    dsm.beginTransaction();
    dao.create(new SearchNote("Delta"));
    dsm.rollbackTransaction();
    // The rolled-back note has no document in the index.
    assertEquals(Collections.emptyList(), dao.findIds("delta"));

    dsm.beginTransaction();
    dao.delete(id);
    dsm.commitTransaction();
    // After the committed delete, the note's last title no longer finds it.
    assertEquals(Collections.emptyList(), dao.findIds("gamma"));
  }
}
