package com.torneno.rdbms.hb.dialect;

import com.torneno.rdbms.hb.HbSqlExceptionConverter;

import java.sql.Types;
import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.exception.SQLExceptionConverter;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;

public class AppianOracleDialect extends Oracle10gDialect {

  public AppianOracleDialect() {
    // DOUBLE columns are created as float(126), Oracle's full binary precision.
    registerColumnType(Types.DOUBLE, "float(126)");
  }
  
  @Override
  public SQLExceptionConverter buildSQLExceptionConverter() {
    // Wraps the converter that Oracle10gDialect builds rather than replacing it.
    return new HbSqlExceptionConverter(super.buildSQLExceptionConverter());
  }
  
  /**
   * Overrides the default Hibernate implementation, using our implementation instead.
   */
  @Override
  public Class<?> getNativeIdentifierGeneratorClass() {
    // Native id generation on Oracle uses the table-named sequence below.
    return TableNameSequenceGenerator.class;
  }
  
  /**
   * Sequence generation strategy that uses the name of the mapped table to determine the default
   * sequence name.
   * <P>
   * When no sequence name is configured, the sequence name is the table name (with quote characters
   * removed) followed by "_sq". So, for our looper table, it would be named looper_sq.
   */
  public static class TableNameSequenceGenerator extends SequenceGenerator {
    private static final String SEQUENCE_APPENDIX = "_sq";
    
    /**
     * Lets callers allow for the three-character suffix when they size sequence names.
     */
    public static int getSequenceAppendixLength() {
      return SEQUENCE_APPENDIX.length();
    }
    
    @Override
    public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
      // An explicitly configured, non-empty sequence name is always left as it is.
      if (params.getProperty(SEQUENCE) == null || params.getProperty(SEQUENCE).length() == 0) {
        String tableName = params.getProperty(PersistentIdentifierGenerator.TABLE);
        
        // If there is no table name, the default strategy of the superclass is kept.
        if (tableName != null) {
          // Strips out quote characters, which may appear in the table name.
          tableName = tableName.replaceAll("\"", "");
          // Both double and single quotes are removed, e.g. "\"LOOPER\"" becomes "LOOPER_sq".
          tableName = tableName.replaceAll("'", "");
          
          params.setProperty(SEQUENCE, tableName + SEQUENCE_APPENDIX);
        }
      }
      
      // Runs after the sequence property is set, so the superclass reads the derived name.
      super.configure(type, params, dialect);
    }
  }
}
