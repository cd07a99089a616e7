/*
 * Tests the role-map DAO against the database by checking which documents a caller can see and
 * under which role name. Setup seeds two test roles and one user with SQL. It then builds the DAO
 * for a caller who is in no group, and loads the Role and User entities so that entries can refer
 * to them. RoleMappedDoc.roles is a static ordering shared by every document, so setup assigns it
 * anew before each test. Teardown removes the test user, the documents and the entries of test
 * roles, but keeps the roles themselves.
 */
package com.torneno.rdbms.hb;

import static org.junit.Assert.assertEquals;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Column;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.Projection;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.user.Group;
import com.torneno.security.user.User;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.UserRef;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GenericDaoWithRoleMapHbImplTest extends DaoTestSupport {
  /** A user who belongs to no group. */
  private static final SecurityContext MEMBER_OF_NO_GROUP = new SecurityContext(
    new UserRef(null, "test-rm-user", "test-rm-user"), Collections.<String>emptySet(), false);

  private RoleMappedDocDao dao;
  private Role viewer;
  private Role editor;
  private User user;

  @Before
  public void createRolesAndUser() throws Exception {
    // Running the teardown first removes rows that an interrupted earlier run may have left,
    // before anything is inserted again.
    deleteDocsAndUser();
    // "insert ignore" is needed because the cleanup never deletes app_role rows, so from the
    // second run on both roles already exist.
    sql("insert ignore into app_role (name) values ('test-viewer'), ('test-editor')");
    sql("insert into app_user (uuid, username) values ('test-rm-user', 'test-rm-user')");
    dao = dsm.getDao(RoleMappedDocDao.class, as(MEMBER_OF_NO_GROUP));
    inTx(() -> {
      Session s = dsm.getSessionFactory().getCurrentSession();
      viewer = (Role) s.createCriteria(Role.class).add(Restrictions.eq("name", "test-viewer")).uniqueResult();
      editor = (Role) s.createCriteria(Role.class).add(Restrictions.eq("name", "test-editor")).uniqueResult();
      user = (User) s.createCriteria(User.class).add(Restrictions.eq("uuid", "test-rm-user")).uniqueResult();
      return null;
    });
    // The set runs from least to most permissive, viewer then editor. The first test depends on
    // this: editor counts as "more permissive" than viewer.
    RoleMappedDoc.roles = new LinkedHashSet<Role>(Arrays.asList(viewer, editor));
  }

  @After
  public void deleteDocsAndUser() throws Exception {
    // Rows are removed in order from the link tables to the rows they link: first the user and
    // group links of test-role entries, then the document-to-entry links, then the entries, then
    // the documents and the user.
    String testEntries = "select id from role_map_entry where role_id in (select id from app_role where name like 'test-%')";
    sql("delete from role_map_entry_user where entry_id in (" + testEntries + ")");
    sql("delete from role_map_entry_group where entry_id in (" + testEntries + ")");
    sql("delete from test_role_mapped_doc_entry");
    sql("delete from role_map_entry where role_id in (select id from app_role where name like 'test-%')");
    sql("delete from test_role_mapped_doc");
    sql("delete from app_user where uuid = 'test-rm-user'");
  }

  /**
   * With no users given (as for test-doc-2), the entry grants the role to nobody, because groups
   * are always empty here.
   */
  private RoleMapEntry entry(Role role, User... users) {
    return new RoleMapEntry(role, new LinkedHashSet<User>(Arrays.asList(users)), Collections.<Group>emptySet());
  }

  @Test
  public void userInNoGroupGetsTheDocumentsItHoldsTheRoleOrAMorePermissiveOneOn() {
    inTx(() -> {
      // Three documents: doc-1 grants the user viewer, doc-3 grants the user editor, and doc-2
      // grants editor to no one.
      dao.create(new RoleMappedDoc("test-doc-1", "viewed by the user", entry(viewer, user)));
      dao.create(new RoleMappedDoc("test-doc-3", "viewed and edited by the user", entry(editor, user)));
      return dao.create(new RoleMappedDoc("test-doc-2", "edited by nobody", entry(editor)));
    });
    // With viewer as the minimum, doc-1 (viewer) and doc-3 (editor) match, and doc-2 does not.
    // Sorted by name, "viewed and edited…" comes before "viewed by…" because 'a' < 'b' after the
    // common prefix "viewed ", so the editor document comes first.
    List<RoleMappedDoc> docs = inTx(() -> dao.getAllWithContext(viewer, RoleMappedDoc.roles,
      new PagingInfo(0, 10, SortInfo.asc("name"))));
    assertEquals(2, docs.size());
    assertEquals("test-editor", docs.get(0).getUserRoleName());
    assertEquals("test-viewer", docs.get(1).getUserRoleName());
    // With editor as the minimum, only doc-3 qualifies, because doc-1 grants just the less
    // permissive viewer role.
    List<RoleMappedDoc> edited = inTx(() -> dao.getAllWithContext(editor, RoleMappedDoc.roles,
      new PagingInfo(0, 10, SortInfo.asc("name"))));
    assertEquals(1, edited.size());
    assertEquals("test-editor", edited.get(0).getUserRoleName());
  }

  @Test
  public void nullChecksOnTheRoleMapTestWhetherItHasEntries() {
    // "mapped" has one entry (viewer, for nobody). "unmapped" is built with no entries, so its
    // list is empty rather than null.
    Long mapped = inTx(() -> dao.create(new RoleMappedDoc("test-doc-1", "mapped", entry(viewer))));
    Long unmapped = inTx(() -> dao.create(new RoleMappedDoc("test-doc-2", "unmapped")));
    // Neither document grants this user anything, so the query uses a context whose final flag is
    // true instead of false as in MEMBER_OF_NO_GROUP.
    RoleMappedDocDao adminDao = dsm.getDao(RoleMappedDocDao.class, as(new SecurityContext(
      new UserRef(null, "test-rm-user", "test-rm-user"), Collections.<String>emptySet(), true)));
    // Projecting only "id" makes column 0 of the result the list of matching ids.
    Projection<Column> id = new Projection<Column>(Collections.singletonList(new Column("id")));
    for (FilterOperator op : Arrays.asList(FilterOperator.IS_NULL, FilterOperator.NOT_NULL)) {
      PropertiesSubset found = inTx(() -> adminDao.query(viewer, RoleMappedDoc.roles, new GenericQuery(
        new GenericFilter<TypedValue>("roleMapEntries", op, null), id, new PagingInfo(0, -1, null))));
      // IS_NULL on the entry collection matches only the document without entries, and NOT_NULL
      // matches only the one that has entries.
      assertEquals(Collections.singletonList(op == FilterOperator.IS_NULL ? unmapped : mapped), found.getColumnValuesByIndex(0));
    }
  }

  @Test
  public void settingTheRoleMapStoresTheNewMap() {
    // Starts with a map that grants viewer to nobody, so before the change the user holds no role
    // on the document.
    Long id = inTx(() -> dao.create(new RoleMappedDoc("test-doc-1", "doc", entry(viewer))));
    // The replacement map grants editor to the user. Reading back through getWithContext then
    // shows "test-editor", which shows the new map was stored.
    inTx(() -> dao.setRoleMap(dao.get(id), new RoleMap(Arrays.asList(entry(editor, user)))));
    List<RoleMappedDoc> docs = inTx(() -> dao.getWithContext(Collections.singleton(id)));
    assertEquals("test-editor", docs.get(0).getUserRoleName());
  }
}
