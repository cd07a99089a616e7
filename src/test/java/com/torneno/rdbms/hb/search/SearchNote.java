/*
 * Bundles the indexed entity, its Lucene bridge, its DAO and static helpers that tests use to
 * build a manager and to write rows with plain JDBC. The bridge names id as the key and updatedTs
 * as the change time for syncing. It turns each note into a document with the id stored as exact
 * text and the title analyzed but not stored. findIds searches the title field and returns the
 * stored ids. setTitle stamps updatedTs, so Hibernate writes carry their change time.
 */
package com.torneno.rdbms.hb.search;

import com.torneno.common.lucene.IndexedInLucene;
import com.torneno.common.lucene.LuceneBridge;
import com.torneno.common.lucene.LuceneQueryData;
import com.torneno.common.persistence.GenericDao;
import com.torneno.common.search.EntityMetadata;
import com.torneno.rdbms.TestDb;
import com.torneno.rdbms.common.schema.SchemaHandlingOption;
import com.torneno.rdbms.config.SearchConfig;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderServiceContextImpl;
import com.torneno.suiteapi.common.ServiceLocator;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

/**
 * The tests' own indexed entity (table test_search_note), its bridge and its DAO, as a caller of the
 * search layer would write them.
 */
@Entity
@Table(name = "test_search_note")
@IndexedInLucene(bridge = SearchNote.Bridge.class)
public class SearchNote {
  /**
   * The administrator service context, which the tests pass when asking for the DAO.
   */
  static final SecurityContextProvider ADMIN = new SecurityContextProviderServiceContextImpl(ServiceLocator.getAdministratorServiceContext());

  /**
   * IDENTITY lets the database assign ids, so rows inserted by insertRow get ids from the same
   * source as Hibernate's.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  private String title;
  /** epoch ms of the last change: the "last modified" property of the delta sync */
  private Long updatedTs;

  public SearchNote() {
  }

  public SearchNote(String title) {
    setTitle(title);
  }

  public Long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
    // Every title change, including the one in the constructor, refreshes the change time.
    this.updatedTs = System.currentTimeMillis();
  }

  public static class Bridge implements LuceneBridge {
    @Override
    public EntityMetadata getEntityMetadata() {
      // Entity class, then the id property and its type, then the last-modified property and its
      // type.
      return new EntityMetadata(SearchNote.class, "id", Long.class, "updatedTs", Long.class);
    }

    @Override
    public Document getDocument(Object entity) {
      SearchNote n = (SearchNote) entity;
      Document doc = new Document();
      // Stored and not analyzed, so the exact id text (for example "7" for id 7) is what searches
      // return.
      doc.add(new Field("id", String.valueOf(n.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED));
      // Analyzed so that single words can be searched. Not stored, because results need only the
      // id.
      doc.add(new Field("title", n.getTitle(), Field.Store.NO, Field.Index.ANALYZED));
      return doc;
    }
  }

  public interface Dao extends GenericDao<SearchNote, Long> {
    List<String> findIds(String word);
  }

  public static class DaoHbImpl extends GenericDaoHbImpl<SearchNote, Long> implements Dao {
    public DaoHbImpl(DaoContext daoContext) {
      super(daoContext);
    }

    @Override
    public List<String> findIds(String word) {
      // Matches notes whose title field holds exactly this term, and returns the result list the
      // tests compare with id strings.
      return executeLuceneQuery(new LuceneQueryData(new TermQuery(new Term("title", word)), 0, 100)).getResults();
    }

    @Override
    protected EntityMetadata getEntityMetadata() {
      // Taken from the bridge, so the DAO and the index agree on the id and change-time
      // properties.
      return new Bridge().getEntityMetadata();
    }
  }

  /**
   * A manager of the primary data source with only this entity (its table created anew) and its
   * search index in indexDir.
   */
  static DataSourceManagerHbImpl newManager(File indexDir, long syncPeriodMs) throws Exception {
    // The map registers DaoHbImpl for Dao, so getDao(SearchNote.Dao.class, …) returns this
    // implementation.
    DataSourceManagerHbImpl dsm = new DataSourceManagerHbImpl("jdbc/Primary", Collections.<Class<?>>singleton(SearchNote.class),
        Collections.<Class<?>, Class<?>>singletonMap(Dao.class, DaoHbImpl.class));
    dsm.setSchemaHandlingOption(SchemaHandlingOption.CREATE);
    // The index path and sync period are the only arguments that vary between tests.
    dsm.setSearchConfig(new SearchConfig(indexDir.getPath(), false, syncPeriodMs, 1, 0, 0, 2, 2, false));
    // Called last, after the schema option and search config are set.
    dsm.initialize();
    return dsm;
  }

  /** Writes a row with plain JDBC, past Hibernate and its listeners; returns its id. */
  static String insertRow(String title) throws Exception {
    try (Connection c = TestDb.connect();
        PreparedStatement ps = c.prepareStatement("INSERT INTO test_search_note (title, updatedTs) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
      ps.setString(1, title);
      // Stamps the change time as setTitle would, because this insert bypasses the entity.
      ps.setLong(2, System.currentTimeMillis());
      ps.executeUpdate();
      try (ResultSet rs = ps.getGeneratedKeys()) {
        // A single-row insert yields one generated key, read as text to match the ids findIds
        // returns.
        rs.next();
        return rs.getString(1);
      }
    }
  }

  static void executeSql(String sql, Object... params) throws Exception {
    try (Connection c = TestDb.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
      // JDBC parameters are 1-based, hence i + 1.
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      ps.executeUpdate();
    }
  }
}
