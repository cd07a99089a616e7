/*
 * Contract for checking a database schema, producing its DDL and changing it. Each change comes in
 * two forms: one throws SchemaModificationException, and a Quiet form returns the collected errors
 * instead. modifySchemaQuiet chooses the change by ModificationType. The nested error holder
 * copies its list, so callers get a read-only view.
 */
package com.torneno.rdbms.common.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface SchemaManager {
  public void validateSchema();

  public boolean isSchemaValid();

  public String getSchemaDropCreateDdl();

  public String getSchemaCreateDdl();

  public SchemaModificationErrors modifySchemaQuiet(final ModificationType mt);

  public void dropSchema() throws SchemaModificationException;

  public SchemaModificationErrors dropSchemaQuiet();

  public void createSchema() throws SchemaModificationException;

  public SchemaModificationErrors createSchemaQuiet();

  public void dropCreateSchema() throws SchemaModificationException;

  public SchemaModificationErrors dropCreateSchemaQuiet();

  public void updateSchema() throws SchemaModificationException;

  public SchemaModificationErrors updateSchemaQuiet();

  public enum ModificationType {
    DROP,
    CREATE,
    DROP_CREATE,
    UPDATE;
  }

  public static class SchemaModificationErrors {
    /**
     * The given list is copied, so later changes to the caller's list do not show here; a null
     * list gives a result with no errors.
     */
    private final List<Exception> errors = new ArrayList<Exception>();

    public SchemaModificationErrors(List<Exception> errors) {
      if (errors != null) {
        this.errors.addAll(errors);
      }
    }

    public boolean hasErrors() {
      return !this.errors.isEmpty();
    }

    public List<Exception> getErrors() {
      // Callers get a read-only view, so errors cannot be added or removed after construction.
      return Collections.unmodifiableList(this.errors);
    }

    @Override
    public String toString() {
      return errors.toString();
    }
  }

  public static class SchemaModificationException extends Exception {
    private final static long serialVersionUID = 1L;
    /**
     * Built from the same list rule, so a null error list yields an exception whose hasErrors is
     * false.
     */
    private final SchemaModificationErrors sme;

    public SchemaModificationException(String message, List<Exception> errors) {
      super(message);
      this.sme = new SchemaModificationErrors(errors);
    }

    public SchemaModificationErrors getSchemaModificationErrors() {
      return this.sme;
    }

    @Override
    public String toString() {
      return super.toString() + " Errors=" + this.sme;
    }
  }
}
