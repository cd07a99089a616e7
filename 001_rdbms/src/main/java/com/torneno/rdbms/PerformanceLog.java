package com.torneno.rdbms;

import com.torneno.common.logging.CsvLayout;
import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.DataStoreLoggingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Class responsible for logging SQL and data store operations and aggregating metrics on those operations
 */
public class PerformanceLog {
  public static final String LOG4J_CATEGORY = PerformanceLog.class.getName();
  public static final Logger LOG4J_LOGGER = Logger.getLogger(LOG4J_CATEGORY);

  public static final String OP_NAME_VERIFY = "Data Store and Schema Verification";
  public static final String OP_NAME_SQL = "Raw SQL Operation";

  public static enum OpType {
    VERIFY,
    QUERY,
    WRITE,
    DELETE,
    SQL
  }
  
  public static enum WorkType {
    Prepare, Execute, Transform
  }
  
  /**
   * One CSV log row. Text fields are trimmed and CSV-escaped, and null text becomes an empty
   * field.
   */
  public static class Event implements CsvLayout.HasCsvFields {
    public final long threadId;
    public final String dataStore;
    public final String entity;
    public final OpType opType;
    public final String opName;
    public final String opDetail;
    public final long prepareTime;
    public final long executeTime;
    public final long transformTime;
    public final boolean failed;
    
    public Event(long threadId, String dataStore, String entity, OpType opType, String opName, String opDetail, long prepareTime, long executeTime, long transformTime, boolean failed) {
      this.threadId = threadId;
      this.dataStore = dataStore;
      this.entity = entity;
      this.opType = opType;
      this.opName = opName;
      this.opDetail = opDetail;
      this.prepareTime = prepareTime;
      this.executeTime = executeTime;
      this.transformTime = transformTime;
      this.failed = failed;
    }

    public Event(long threadId, String dataStore, String entity, OpType opType, String opName, String opDetail, Map<WorkType, Long> workTimes, boolean failed) {
      this.threadId = threadId;
      this.dataStore = dataStore;
      this.entity = entity;
      this.opType = opType;
      this.opName = opName;
      this.opDetail = opDetail;
      // Auto-unboxing throws NullPointerException if the map lacks any of the three WorkType keys,
      // so callers must supply all of them.
      this.prepareTime = workTimes.get(WorkType.Prepare);
      this.executeTime = workTimes.get(WorkType.Execute);
      this.transformTime = workTimes.get(WorkType.Transform);
      this.failed = failed;
    }
    
    /**
     * Column order is the CSV layout: thread, data store, entity, op type, op name, detail,
     * prepare, execute, transform. The failure flag shows only as a prefix inside the detail
     * column.
     */
    public List<Object> getCsvFields() {
      List<Object> fields = new ArrayList<Object>();
      fields.add(threadId);
      fields.add(quote(dataStore));
      fields.add(quote(entity));
      fields.add(opType.toString());
      fields.add(quote(opName));
      fields.add(getOpDetail());
      fields.add(prepareTime);
      fields.add(executeTime);
      fields.add(transformTime);
      return fields;
    }

    /**
     * A failed op with detail "select 1" gives "[FAILED] select 1". A failed op with null detail
     * gives "[FAILED]" once trimmed.
     */
    private String getOpDetail() {
      StringBuilder str = new StringBuilder();
      if (failed) {
        str.append("[FAILED] ");
      }
      
      if (opDetail != null) {
        str.append(opDetail);
      }
      return quote(str.toString());
    }
    
    public String toString() {
      return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }

  /**
   * Mutable sum of the three phase times. add accumulates another Timings into this one field by
   * field.
   */
  public static class Timings {
    public long prepareTime = 0L;
    public long executeTime = 0L;
    public long transformTime = 0L;
    
    public Timings() {
    }

    public Timings(long prepareTime, long executeTime, long transformTime) {
      this.prepareTime = prepareTime;
      this.executeTime = executeTime;
      this.transformTime = transformTime;
    }
    
    public void add(Timings t) {
      prepareTime += t.prepareTime;
      executeTime += t.executeTime;
      transformTime += t.transformTime;
    }
    
    public String toString() {
      return "[prepareTime=" + prepareTime + ", executeTime=" + executeTime + ", transformTime=" + transformTime + "]";
    }
  }
  
  /**
   * Shared by all instances. Log calls other than the failure with times per WorkType also record
   * one aggregated sample here.
   */
  private final static AggregatedDataCollector dataStoreAggregatedDataCollector = 
      AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.DATA_STORE);

  /**
   * Logs a single SQL operation
   * @param sql - SQL statement which was executed
   * @param error - did the SQL statement throw an error?
   * @param time - how much time it took the SQL statement to execute
   */
  public void logSql(String sql, boolean error, long time) {
    // The SQL event is logged with zero prepare and transform time.
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), null, null, OpType.SQL, OP_NAME_SQL, sql, 0L, time, 0L, error));
    //Now log to the aggregated data collector
    DataStoreLoggingData loggingData = 
        new DataStoreLoggingData("N/A", "N/A", OP_NAME_SQL, 
                                 OpType.SQL, !error, 0L, time, 0L);
    
    dataStoreAggregatedDataCollector.recordData(loggingData);
  }

  /**
   * Check if settings allow for the logging of raw SQL statements during execution.
   * @return True if SQL statement logging is currently enabled
   */
  public static boolean isSqlLoggingEnabled() {
    // The is...Enabled checks all test the same INFO level of this logger, so one level setting
    // turns every event category on or off together.
    return LOG4J_LOGGER.isInfoEnabled();
  }
  
  /**
   * Logs an event associated with a data store, performed on a specific data store/entity. 
   * @param dataStore - the name of the data store the op was performed on
   * @param entity - the name of the entity in the data store the op was performed on
   * @param opType - the type of op which was performed
   * @param opName - a more detailed description of the op
   * @param opDetail - details of the op
   * @param prepareTime - time spent preparing the SQL statement
   * @param executeTime - time spent executing the SQL statement
   * @param transformTime - time spent transforming the result set
   */
  public void logEntityOp(String dataStore, String entity, OpType opType, String opName, String opDetail, 
                          long prepareTime, long executeTime, long transformTime) {
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), dataStore, entity, opType, opName, opDetail, prepareTime, executeTime, transformTime, false));
  
    //Now log to the aggregated data collector
    DataStoreLoggingData loggingData = 
        new DataStoreLoggingData(dataStore, entity, opName, 
                                 opType, true, prepareTime, executeTime, transformTime);

    dataStoreAggregatedDataCollector.recordData(loggingData);
  }

  /**
   * Logs an event associated with a data store, performed on a specific data store/entity.
   * @param dataStore - the name of the data store the op was performed on
   * @param entity - the name of the entity in the data store the op was performed on
   * @param opType - the type of op which was performed
   * @param opName - a more detailed description of the op
   * @param opDetail - details of the op
   * @param times - Times broken down per WorkType
   */
  public void logEntityOp(String dataStore, String entity, OpType opType, String opName, String opDetail,
                          Map<WorkType, Long> times) {
    // The map is read twice, once by Event and once here. Each of the three WorkType keys must be
    // present, or unboxing throws.
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), dataStore, entity, opType, opName, opDetail, times, false));

    //Now log to the aggregated data collector
    DataStoreLoggingData loggingData = new DataStoreLoggingData(dataStore, entity, opName,
            opType, true, times.get(WorkType.Prepare), times.get(WorkType.Execute), times.get(WorkType.Transform));

    dataStoreAggregatedDataCollector.recordData(loggingData);
  }

  /**
   * Check if settings allow for the logging of traditional data store operations. This is operations like
   * queries, writes, deletes, etc. It does not include raw SQL statements or verification.
   * @return True if data store operation trace logging is currently enabled
   */
  public static boolean isOperationTraceLoggingEnabled() {
    return LOG4J_LOGGER.isInfoEnabled() ;
  }
  
  /**
   * Logs an event that failed to complete its op, associated with a data store, performed on a specific data store/entity.
   * @param dataStore - the name of the data store the op was performed on
   * @param entity - the name of the entity in the data store the op was performed on
   * @param opType - the type of op which was performed
   * @param opName - a more detailed description of the op
   * @param opDetail - details of the op
   * @param prepareTime - time spent preparing the SQL statement
   * @param executeTime - time spent executing the SQL statement
   * @param transformTime - time spent transforming the result set
   */
  public void logEntityOpFailure(String dataStore, String entity, OpType opType, String opName, String opDetail, 
      long prepareTime, long executeTime, long transformTime) {
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), dataStore, entity, opType, opName, opDetail, prepareTime, executeTime, transformTime, true));

    //Now log this failure to the aggregated data collector
    DataStoreLoggingData loggingData = 
        new DataStoreLoggingData(dataStore, entity, opName, 
                                 opType, false, prepareTime, executeTime, 
                                 transformTime);

    dataStoreAggregatedDataCollector.recordData(loggingData);
  }

  /**
   * Logs an event that failed to complete its op, associated with a data store, performed on a specific data store/entity.
   * @param dataStore - the name of the data store the op was performed on
   * @param entity - the name of the entity in the data store the op was performed on
   * @param opType - the type of op which was performed
   * @param opName - a more detailed description of the op
   * @param opDetail - details of the op
   * @param times - Times broken down per WorkType
   */
  public void logEntityOpFailure(String dataStore, String entity, OpType opType, String opName, String opDetail,
                          Map<WorkType, Long> times) {
    // Unlike the overload with separate times, this failure reaches only the log4j logger and not
    // the aggregated collector.
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), dataStore, entity, opType, opName, opDetail, times, true));
    //Not sent to the aggregated data collector
  }

  /**
   * Check if settings allow for the logging of traditional data store failure data. This is a failure associated
   * with a query, write, delete, etc. It does not include raw SQL statements, verification, or operation characteristics.
   * @return True if data store operation failure trace logging is currently enabled
   */
  public static boolean isOperationFailureTraceLoggingEnabled() {
    return LOG4J_LOGGER.isInfoEnabled();
  }

  /**
   * Logs an event used to verify that a data store has been connected to and validated initially
   * @param dataStore - the name of the data store which was just initialized
   * @param prepareTime - time spent preparing the SQL statement
   * @param executeTime - time spent executing the SQL statement
   */
  public void logVerify(String dataStore, long prepareTime, long executeTime) {
    LOG4J_LOGGER.info(new Event(Thread.currentThread().getId(), dataStore, null, OpType.VERIFY, OP_NAME_VERIFY, null, prepareTime, executeTime, 0, false));
    //Now log this to the aggregated data collector
    DataStoreLoggingData loggingData = 
       new DataStoreLoggingData(dataStore, "N/A", OP_NAME_VERIFY, 
                                OpType.VERIFY, true, prepareTime, executeTime, 
                                0L);
   
    dataStoreAggregatedDataCollector.recordData(loggingData);
  }

  /**
   * Check if settings allow for the logging of data store verification.
   * @return True if data store verification trace logging is currently enabled
   */
  public static boolean isVerifyLoggingEnabled() {
    return LOG4J_LOGGER.isInfoEnabled() ;
  }

  
  /**
   * Trimmed before escaping, so surrounding whitespace is dropped. Null maps to an empty field
   * instead of failing.
   */
  private static final String quote(String str) {
    if (str == null) {
      return ""; 
    }
    return StringEscapeUtils.escapeCsv(str.trim()); 
  }
}
