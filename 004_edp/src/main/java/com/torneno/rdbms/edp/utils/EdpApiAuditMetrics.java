/*
 * Defines the CSV columns of the audit log and a layout that writes them. The column enum's
 * declaration order is the output order: Timestamp comes first, followed by the seven fields that
 * EdpApiAuditEvent supplies in the same order.
 */
package com.torneno.rdbms.edp.utils;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.List;

public final class EdpApiAuditMetrics {
  private EdpApiAuditMetrics() {

  }

  public enum EdpUpdateAPIAuditColumn {

    TIMESTAMP("Timestamp"),
    EVENT("Event"),
    ACTOR("Actor"),
    ACTOR_UUID("Actor Uuid"),
    IP_ADDRESS("Ip Address"),
    DATABASE_USER("Database User"),
    HTTP_RESPONSE("HTTP Response Code"),
    APNX_ERROR_CODE("APNX Error Code");

    private final String columnName;

    EdpUpdateAPIAuditColumn(String columnName) {
      this.columnName = columnName;
    }
    public String getColumnName() {
      return columnName;
    }

    public static List<String> getAllColumnNames() {
      // Names are built in declaration order, so reordering the constants reorders the CSV header.
      // The result has eight entries and starts Timestamp, Event, Actor.
      EdpUpdateAPIAuditColumn[] columns = EdpUpdateAPIAuditColumn.values();
      List<String> columnNames = new ArrayList<>(columns.length);

      for (EdpApiAuditMetrics.EdpUpdateAPIAuditColumn column : columns) {
        columnNames.add(column.getColumnName());
      }
      return columnNames;
    }
  }

  public static class Layout extends CsvLayout {
    public Layout() {
      // Timestamps are written in the numeric format rather than as formatted dates.
      super(EdpUpdateAPIAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }
  }
}
