/*
 * Before each test, the test tables are dropped and this changelog's rows in DATABASECHANGELOG are
 * deleted, so every changeset counts as unrun. A SchemaMigrator built from a
 * DataSourceManagerHbImpl with no entities then migrates either to a tag or to the end. The tests
 * inspect the unrun count, the uuid column of test_mig_item, and whether test_mig_other exists.
 */
package com.torneno.rdbms.common.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs a test changelog (own tables test_mig_*) on the primary data source's database.
 */
public class SchemaMigratorTest {
  private static final String CHANGELOG = "schema/migrator-changelog.xml";

  private SchemaMigrator sm;

  @Before
  public void setUp() throws Exception {
    try (Connection c = TestDb.connect(); Statement st = c.createStatement()) {
      st.execute("DROP TABLE IF EXISTS test_mig_item, test_mig_other");
      // The tracking table may not exist yet on a fresh database, so rows are deleted only when
      // the metadata finds it.
      if (c.getMetaData().getTables(c.getCatalog(), null, "DATABASECHANGELOG", null).next()) {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM DATABASECHANGELOG WHERE FILENAME = ?")) {
          ps.setString(1, CHANGELOG);
          ps.executeUpdate();
        }
      }
    }
    // The entity and mapping sets are empty; only the changelog path matters for building the
    // migrator.
    DataSourceManagerHbImpl dsm = new DataSourceManagerHbImpl("jdbc/Primary",
        Collections.<Class<?>>emptySet(), Collections.<Class<?>, Class<?>>emptyMap());
    dsm.setChangelogFilePath(CHANGELOG);
    sm = dsm.createSchemaMigrator();
  }

  @After
  public void tearDown() {
    // Runs after each test; the preview test has already called close itself and still reads the
    // unrun count afterwards.
    sm.close();
  }

  @Test
  public void migratesToTheTagThenToTheLatestFillingTheUuids() throws Exception {
    // The tag sits partway through: two changesets stay unrun, the first item's uuid is still
    // null, and test_mig_other is not created yet.
    sm.migrate("test-tag");
    assertEquals(2, sm.getNumUnrunChangesets());
    assertEquals(2, uuids().size());
    assertNull(uuids().get(0));
    assertFalse(tableExists("test_mig_other"));

    // The remaining two changesets fill both uuids with distinct values and create test_mig_other.
    sm.migrate();
    assertEquals(0, sm.getNumUnrunChangesets());
    List<String> uuids = uuids();
    assertNotNull(uuids.get(0));
    assertNotNull(uuids.get(1));
    assertNotEquals(uuids.get(0), uuids.get(1));
    assertTrue(tableExists("test_mig_other"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void migrateToATagAlreadyPassedFails() {
    sm.migrate();
    // After a full migration the tag lies behind the current state, and asking to migrate to it is
    // rejected with IllegalArgumentException.
    sm.migrate("test-tag");
  }

  @Test
  public void sqlPreviewShowsPendingChangesWithoutRunningThem() throws Exception {
    sm.migrate("test-tag");
    // getMigrationSql only renders the pending changes: the table stays absent, and the unrun
    // count is still 2 even after close.
    String sql = sm.getMigrationSql();
    assertTrue(sql, sql.contains("test_mig_other"));
    assertFalse(tableExists("test_mig_other"));
    sm.close();
    assertEquals(2, sm.getNumUnrunChangesets());
  }

  private static List<String> uuids() throws Exception {
    List<String> uuids = new ArrayList<String>();
    try (Connection c = TestDb.connect(); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT uuid FROM test_mig_item ORDER BY id")) {
      while (rs.next()) {
        uuids.add(rs.getString(1));
      }
    }
    return uuids;
  }

  private static boolean tableExists(String table) throws Exception {
    // Looks the table up in the connection's catalog; any row returned means it exists.
    try (Connection c = TestDb.connect(); ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, table, null)) {
      return rs.next();
    }
  }
}
