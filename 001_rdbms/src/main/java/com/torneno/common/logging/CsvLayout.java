package com.torneno.common.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes each event as one CSV row, under a header of column names. The message gives the fields:
 * a {@link HasCsvFields} its own (already escaped) fields, a Collection its elements, anything else
 * its text. With a timestamp the row starts with the event time.
 */
public class CsvLayout extends Layout {

  /**
   * A message that knows its CSV fields.
   */
  public interface HasCsvFields {
    List<Object> getCsvFields();
  }

  private String columnNames;
  private boolean addTimestamp;
  private CsvHeaderLayout.TimestampFormat timestampFormat = CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP;

  public CsvLayout() {
  }

  /**
   * @param columnNames the header, the timestamp column first
   * @param timestampFormat form of the timestamp each row starts with
   */
  public CsvLayout(List<String> columnNames, CsvHeaderLayout.TimestampFormat timestampFormat) {
    this.columnNames = StringUtils.join(columnNames, ",");
    // This constructor always adds the timestamp; the no-argument one adds it only after
    // setAddTimestamp(true).
    this.addTimestamp = true;
    this.timestampFormat = timestampFormat;
  }

  /**
   * @param columnNames the header, names separated by commas
   */
  public void setColumnNames(String columnNames) {
    this.columnNames = columnNames;
  }

  public void setAddTimestamp(boolean addTimestamp) {
    this.addTimestamp = addTimestamp;
  }

  @Override
  public String format(LoggingEvent event) {
    List<String> row = new ArrayList<String>();
    if (addTimestamp) {
      row.add(timestampFormat.format(event.getTimeStamp()));
    }
    Object message = event.getMessage();
    if (message instanceof HasCsvFields) {
      for (Object field : ((HasCsvFields) message).getCsvFields()) {
        // Used as given, not escaped; a null field becomes an empty column.
        row.add(field == null ? "" : field.toString());
      }
    } else {
      Collection<?> values = message instanceof Collection
          ? (Collection<?>) message : Collections.singletonList(event.getRenderedMessage());
      for (Object value : values) {
        // escapeCsv quotes values holding a comma, quote or line break and doubles the quotes:
        // a"b,c becomes "a""b,c".
        row.add(value == null ? "" : StringEscapeUtils.escapeCsv(value.toString()));
      }
    }
    return StringUtils.join(row, ",") + LINE_SEP;
  }

  @Override
  public String getHeader() {
    // A null header means no header line is written.
    return columnNames == null ? null : columnNames + LINE_SEP;
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
