package com.torneno.rdbms.hb;

import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.hb.track.EntityMod;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadata;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDao;
import com.torneno.rdbms.hb.track.RdbmsTxnMetadataDaoHbImpl;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.Group;
import com.torneno.security.user.User;
import com.torneno.type.refs.UserRef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the DAO tests: each test class opens a data source manager on the primary database for
 * the test entities (the primary changelog is applied, the test tables are created, and the
 * mappings are validated) and closes it at the end.
 */
public abstract class DaoTestSupport {
  /**
   * Created before the manager starts, so mapping validation finds them. IF NOT EXISTS keeps
   * tables from earlier runs with their old columns.
   */
  private static final String[] TEST_TABLES_DDL = {
    "create table if not exists test_tracked_thing (id bigint not null auto_increment primary key, uuid varchar(255),"
      + " name varchar(255), score integer, parent_id bigint, created_ts datetime, created_by bigint,"
      + " updated_ts datetime, updated_by bigint)",
    "create table if not exists test_role_mapped_doc (id bigint not null auto_increment primary key,"
      + " uuid varchar(255), name varchar(255))",
    "create table if not exists test_role_mapped_doc_entry (doc_id bigint not null, entry_id bigint not null unique)"
  };

  /**
   * Id 7 is what the audit columns record as the creating and updating user.
   */
  public static final SecurityContext USER = new SecurityContext(new UserRef(7L, "test-user-uuid", "test-user"),
    Collections.<String>emptySet(), false);

  protected static DataSourceManagerHbImpl dsm;

  @BeforeClass
  public static void open() throws Exception {
    for (String ddl : TEST_TABLES_DDL) {
      sql(ddl);
    }
    Set<Class<?>> entities = new LinkedHashSet<Class<?>>(Arrays.<Class<?>>asList(TrackedThing.class, RoleMappedDoc.class,
      RdbmsTxnMetadata.class, EntityMod.class, Role.class, RoleMapEntry.class, User.class, Group.class));
    Map<Class<?>, Class<?>> daos = new LinkedHashMap<Class<?>, Class<?>>();
    daos.put(TrackedThingDao.class, TrackedThingDaoHbImpl.class);
    daos.put(RoleMappedDocDao.class, RoleMappedDocDaoHbImpl.class);
    daos.put(RdbmsTxnMetadataDao.class, RdbmsTxnMetadataDaoHbImpl.class);
    // Each DAO interface is paired with its implementation. Entities without an entry, such as
    // User, get no DAO.
    dsm = new DataSourceManagerHbImpl("jdbc/Primary", entities, daos);
    // Applied to the primary database during initialize, before the mappings are validated.
    dsm.setChangelogFilePath("appian/db/changelog/db-changelog-master.xml");
    dsm.initialize();
  }

  @AfterClass
  public static void close() {
    dsm.close();
  }

  public static SecurityContextProvider as(SecurityContext securityContext) {
    return () -> securityContext;
  }

  /** Runs the work in a transaction of the manager and returns its result. */
  public static <T> T inTx(Supplier<T> work) {
    // The rollback runs on every path, after a successful commit too. A throwing work or a failed
    // commit never leaves the transaction open.
    dsm.beginTransaction();
    try {
      T result = work.get();
      dsm.commitTransaction();
      return result;
    } finally {
      dsm.rollbackTransaction();
    }
  }

  /** Runs one SQL statement with the given parameters on a connection of its own. */
  public static void sql(String sql, Object... params) throws Exception {
    try (Connection c = TestDb.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        // JDBC parameters are 1-based.
        ps.setObject(i + 1, params[i]);
      }
      ps.execute();
    }
  }
}
