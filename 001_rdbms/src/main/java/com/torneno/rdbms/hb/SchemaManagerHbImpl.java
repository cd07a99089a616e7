/*
 * Manages the database schema for a Hibernate Configuration: it validates the schema, renders
 * drop/create or create-only DDL as text, and drops, creates, recreates or updates the live
 * schema. Settings are built once in the constructor and shared by every SchemaValidator,
 * SchemaExport and SchemaUpdate. Each operation builds a fresh tool instance, so error lists do
 * not carry over between calls. Each modifying operation comes in two forms: one throws
 * SchemaModificationException when the tool reports errors, and the quiet one returns them wrapped
 * in SchemaModificationErrors.
 */
package com.torneno.rdbms.hb;

import com.torneno.rdbms.common.schema.SchemaManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.SchemaValidator;

public class SchemaManagerHbImpl implements SchemaManager {

  /**
   * Appended after each generated DDL statement, so the text returned by the DDL getters can be
   * split into statements on it.
   */
  public static final String DDL_STATEMENT_DELIMITER = ";";

  private final Configuration hibernateConfiguration;
  private final Settings hibernateSettings;

  public SchemaManagerHbImpl(Configuration hibernateConfiguration) {
    this.hibernateConfiguration = hibernateConfiguration;
    // Settings are derived once here and reused by every tool instance, so later changes to the
    // Configuration are not reflected in the dialect or the other settings.
    this.hibernateSettings = HbConfigurationHelper.buildSettings(this.hibernateConfiguration);
  }

  private SchemaValidator getSchemaValidator() {
    return new SchemaValidator(hibernateConfiguration, hibernateSettings);
  }

  private SchemaExport getSchemaExport() {
    return new SchemaExport(hibernateConfiguration, hibernateSettings);
  }

  private SchemaUpdate getSchemaUpdate() {
    return new SchemaUpdate(hibernateConfiguration, hibernateSettings);
  }

  @Override
  public void validateSchema() throws HibernateException {
    getSchemaValidator().validate();
  }

  /**
   * Turns a validation failure into false; only HibernateException is caught, so other runtime
   * exceptions still propagate.
   */
  @Override
  public boolean isSchemaValid() {
    try {
      validateSchema();
      return true;
    } catch (HibernateException e) {
      return false;
    }
  }

  @Override
  public String getSchemaDropCreateDdl() throws HibernateException {
    // Null until the temp file exists, so deleteQuietly in finally does nothing if createTempFile
    // itself fails.
    File ddlTempFile = null;
    try {
      ddlTempFile = createTempFileForDdlScript();
      SchemaExport se = getSchemaExportForDdlGeneration(ddlTempFile);
      // With export and both "just" flags false, SchemaExport writes drop statements followed by
      // create statements only to the output file and touches no database.
      se.execute(false /* no script */, false /* no export */, false /* not just drop */, false /* not just create */);
      return FileUtils.readFileToString(ddlTempFile, "UTF-8");
    } catch (IOException e) {
      // I/O failures on the temp file surface as HibernateException to keep the declared contract.
      throw new HibernateException(e);
    } finally {
      FileUtils.deleteQuietly(ddlTempFile);
    }
  }

  @Override
  public String getSchemaCreateDdl() throws HibernateException {
    File ddlTempFile = null;
    try {
      ddlTempFile = createTempFileForDdlScript();
      SchemaExport se = getSchemaExportForDdlGeneration(ddlTempFile);
      // justCreate=true skips the drop part, so only create statements reach the file.
      se.execute(false /* no script */, false /* no export */, false /* no drop */, true /* create */);
      return FileUtils.readFileToString(ddlTempFile, "UTF-8");
    } catch (IOException e) {
      throw new HibernateException(e);
    } finally {
      FileUtils.deleteQuietly(ddlTempFile);
    }
  }

  /**
   * Configures an export that writes formatted, delimited DDL to the given file; haltOnError false
   * makes it record errors and continue instead of stopping at the first failing statement.
   */
  private SchemaExport getSchemaExportForDdlGeneration(File outputFile) {
    SchemaExport se = getSchemaExport();
    se.setOutputFile(outputFile.getAbsolutePath());
    se.setDelimiter(DDL_STATEMENT_DELIMITER);
    se.setFormat(true);
    se.setHaltOnError(false);
    return se;
  }

  private File createTempFileForDdlScript() throws IOException {
    String fileNamePrefix = getClass().getSimpleName() + "-ddl-";
    String fileNameSuffix = ".sql";
    File ddlTempFile = File.createTempFile(fileNamePrefix, fileNameSuffix);
    // Backup cleanup at JVM exit in case the delete in the callers' finally block does not remove
    // the file.
    ddlTempFile.deleteOnExit();
    return ddlTempFile;
  }

  @Override
  public SchemaModificationErrors modifySchemaQuiet(ModificationType mod) throws HibernateException {
    // A null mod fails with NullPointerException at the switch; a constant without a case throws
    // UnsupportedOperationException naming it.
    switch(mod) {
    case CREATE:
      return createSchemaQuiet();
    case DROP:
      return dropSchemaQuiet();
    case DROP_CREATE:
      return dropCreateSchemaQuiet();
    case UPDATE:
      return updateSchemaQuiet();
    default:
      throw new UnsupportedOperationException(mod + "");
    }
  }

  @Override
  public void dropSchema() throws HibernateException, SchemaModificationException {
    SchemaExport se = getSchemaExport();
    se.execute(false /* no script */, true /* export */, true /* drop */, false /* no create */);
    List<Exception> exceptions = se.getExceptions();
    // A null or empty list means success; any collected exception fails the whole drop.
    if (exceptions != null && !exceptions.isEmpty()) {
      throw new SchemaModificationException("Errors during schema drop.", exceptions);
    }
  }

  @Override
  public SchemaModificationErrors dropSchemaQuiet() throws HibernateException {
    SchemaExport se = getSchemaExport();
    se.execute(false /* no script */, true /* export */, true /* drop */, false /* no create */);
    // The list is wrapped as-is, possibly empty, and the caller decides whether the errors matter.
    return new SchemaModificationErrors(se.getExceptions());
  }

  @Override
  public void createSchema() throws HibernateException, SchemaModificationException {
    SchemaExport se = getSchemaExport();
    se.execute(false /* no script */, true /* export */, false /* no drop */, true /* create */);
    List<Exception> exceptions = se.getExceptions();
    if (exceptions != null && !exceptions.isEmpty()) {
      throw new SchemaModificationException("Errors during schema create.", exceptions);
    }
  }

  @Override
  public SchemaModificationErrors createSchemaQuiet() throws HibernateException {
    SchemaExport se = getSchemaExport();
    se.execute(false /* no script */, true /* export */, false /* no drop */, true /* create */);
    return new SchemaModificationErrors(se.getExceptions());
  }

  @Override
  public void dropCreateSchema() throws HibernateException, SchemaModificationException {
    SchemaExport se = getSchemaExport();
    // Both "just" flags false runs the drop statements and then the create statements against the
    // database.
    se.execute(false /* no script */, true /* export */, false /* not just drop */, false /* not just create */);
    List<Exception> exceptions = se.getExceptions();
    if (exceptions != null && !exceptions.isEmpty()) {
      throw new SchemaModificationException("Errors during schema drop/create.", exceptions);
    }
  }

  @Override
  public SchemaModificationErrors dropCreateSchemaQuiet() throws HibernateException {
    SchemaExport se = getSchemaExport();
    se.execute(false /* no script */, true /* export */, false /* not just drop */, false /* not just create */);
    return new SchemaModificationErrors(se.getExceptions());
  }

  @Override
  public void updateSchema() throws HibernateException, SchemaModificationException {
    SchemaUpdate su = getSchemaUpdate();
    // SchemaUpdate compares the mappings with the database and applies the differences directly,
    // without echoing the script.
    su.execute(false /* no script */, true /* export */);
    List<Exception> exceptions = su.getExceptions();
    if (exceptions != null && !exceptions.isEmpty()) {
      throw new SchemaModificationException("Errors during schema update.", exceptions);
    }
  }

  @Override
  public SchemaModificationErrors updateSchemaQuiet() throws HibernateException {
    SchemaUpdate su = getSchemaUpdate();
    su.execute(false /* no script */, true /* export */);
    return new SchemaModificationErrors(su.getExceptions());
  }

  public Dialect getDialect() {
    return hibernateSettings.getDialect();
  }

  /**
   * Linear scan over the mapped tables that skips non-physical ones; the name match is exact and
   * case-sensitive, and null means no physical table has that name.
   */
  public Table getPhysicalTable(String tableName) {
    Iterator<Table> tableIter = hibernateConfiguration.getTableMappings();
    while (tableIter.hasNext()) {
      Table table = tableIter.next();
      if (table.isPhysicalTable() && tableName.equals(table.getName())) {
        return table;
      }
    }
    return null;
  }

  /**
   * Keyed by table name in mapping order because of LinkedHashMap; if two physical tables share a
   * name, the later one replaces the earlier entry.
   */
  public Map<String,Table> getPhysicalTables() {
    Map<String,Table> tables = new LinkedHashMap<String,Table>();
    Iterator<Table> tableIter = hibernateConfiguration.getTableMappings();
    while (tableIter.hasNext()) {
      Table table = tableIter.next();
      if (table.isPhysicalTable()) {
        tables.put(table.getName(), table);
      }
    }
    return tables;
  }

  /**
   * Returns the first column whose name matches exactly and case-sensitively, or null when none
   * matches.
   */
  public Column getColumn(Table table, String columnName) {
    Iterator<Column> columnIter = table.getColumnIterator();
    while (columnIter.hasNext()) {
      Column col = columnIter.next();
      if (columnName.equals(col.getName())) {
        return col;
      }
    }
    return null;
  }
}
