/*
 * Tests the synchronizer that brings the search index in line with rows written outside Hibernate,
 * through SearchNote's JDBC helpers, which the indexing listener never sees. The first test runs
 * three syncs in order: a full build, a delta sync with deletions switched off, and a sync with
 * deletions switched on. The second test relies only on the manager's timed sync. Each test
 * creates its own manager in a temporary folder, and tearDown closes it.
 */
package com.torneno.rdbms.hb.search;

import static com.torneno.rdbms.hb.search.SearchNote.executeSql;
import static com.torneno.rdbms.hb.search.SearchNote.insertRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.common.search.IndexUpdateStats;
import com.torneno.rdbms.common.search.SearchIndexSynchronizer;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchIndexSynchronizerHbImplTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private DataSourceManagerHbImpl dsm;
  private SearchNote.Dao dao;

  @After
  public void tearDown() {
    dsm.close();
  }

  /**
   * A set, so the order of hits does not matter.
   */
  private Set<String> found(String word) {
    return new HashSet<String>(dao.findIds(word));
  }

  /**
   * The timeout fails the test if a sync hangs, instead of blocking the build.
   */
  @Test(timeout = 60000)
  public void firstSyncBuildsTheIndexLaterSyncsAddChangesAndDropDeletedRowsWhenAsked() throws Exception {
    File indexDir = tmp.newFolder("index");
    dsm = SearchNote.newManager(indexDir, 0);
    dao = dsm.getDao(SearchNote.Dao.class, SearchNote.ADMIN);
    // Rows inserted by plain JDBC; only a sync can index them.
    String a = insertRow("Alpha one");
    String b = insertRow("Alpha two");
    String c = insertRow("Beta three");

    SearchIndexSynchronizer sis = dsm.getSearchIndexSynchronizer();
    // There is no timestamp before the first sync.
    assertNull(sis.getLastSyncTs());
    IndexUpdateStats first = sis.sync();
    // The first sync indexes all three rows.
    assertEquals(3, first.getTotalNumObjectIndexed());
    assertEquals(ImmutableSet.of(a, b), found("alpha"));
    Properties saved = new Properties();
    // The metadata file in the index folder records the sync.
    try (InputStream in = new FileInputStream(new File(indexDir, SearchIndexSynchronizerHbImpl.INDEXER_METADATA_FILE_NAME))) {
      saved.load(in);
    }
    // The stored lastSyncTs, an XML dateTime string, equals the first sync's start time to the
    // millisecond.
    assertEquals(first.getStartTs().getTime(), DatatypeConverter.parseDateTime(saved.getProperty("lastSyncTs")).getTimeInMillis());

    // The pause puts the next writes' updatedTs after the first sync's start, so they count as
    // changed since that sync.
    Thread.sleep(5);
    String d = insertRow("Alpha four");
    // The JDBC update bypasses setTitle, so updatedTs is set explicitly here.
    executeSql("UPDATE test_search_note SET title = 'Omega', updatedTs = ? WHERE id = ?", System.currentTimeMillis(), c);
    executeSql("DELETE FROM test_search_note WHERE id = ?", a);
    sis.getSyncConfig().setSyncDeletedObjects(false);
    sis.getSyncConfig().setBatchSizeForLoadingObjectsFromDb(-1); // no limit: all rows in one page
    sis.getSyncConfig().setBatchSizeForLoadingIdsFromSearchIdx(-1);
    // Changed since the first sync: d (new) and c (retitled). The deletion of a is not counted as
    // indexed.
    IndexUpdateStats second = sis.sync();
    assertEquals(2, second.getTotalNumObjectIndexed()); // only the rows changed since the first sync
    // a is still found because its deletion was not synced.
    assertEquals(ImmutableSet.of(a, b, d), found("alpha")); // deletions were not synced
    assertEquals(ImmutableSet.of(c), found("omega"));

    sis.getSyncConfig().setSyncDeletedObjects(true);
    IndexUpdateStats third = sis.sync();
    // Only a's row is gone from the table, so exactly one document is removed.
    assertEquals(1, third.getTotalNumObjectsDeleted());
    assertEquals(ImmutableSet.of(b, d), found("alpha"));
  }

  @Test
  public void theManagersSyncTimerKeepsIndexingNewRows() throws Exception {
    // The sync period is 200 ms, and the test never calls sync itself.
    dsm = SearchNote.newManager(tmp.newFolder("index"), 200);
    dao = dsm.getDao(SearchNote.Dao.class, SearchNote.ADMIN);
    String a = insertRow("Kappa");
    waitUntilFound("kappa", a);
    // A second row with the same word shows the timer keeps running after its first sync.
    String b = insertRow("Kappa");
    waitUntilFound("kappa", b);
  }

  /**
   * Polls every 50 ms for up to 10 seconds.
   */
  private void waitUntilFound(String word, String id) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!found(word).contains(id) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // Checks once more after the loop, so running out of time fails with this message.
    assertTrue(id + " indexed by the timer", found(word).contains(id));
  }
}
