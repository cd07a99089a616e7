/*
 * Turns a JDBC ResultSet into ImmutableDictionary rows keyed by column label, up to a row limit.
 * processResultSet reads the metadata once to validate labels and record SQL types. It then maps
 * each non-null cell through addColumnValue's type switch onto a portable Value. After the limit
 * it probes one more row to set the truncation flag on the returned ProcessedResultSet. CLOB text
 * is capped near MAX_INT_CLOB_LENGTH characters.
 */
package com.torneno.rdbms;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.type.Cast;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetUtils {
    /**
     * 128 * 1024 = 131072 characters, used both as the StringBuilder's initial capacity and as the
     * point at which CLOB reading stops.
     */
    public static final int MAX_INT_CLOB_LENGTH = 128*1024;

    private static Logger LOG = LoggerFactory.getLogger(ResultSetUtils.class);

    public static ProcessedResultSet processResultSet(ResultSet rs, int resultSetRowLimit) throws SQLException, IOException, ResultSetProcessingException {
        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        int columnCount = resultSetMetaData.getColumnCount();
        final String[] columnLabels = new String[columnCount];
        final int[] columnTypes = new int[columnCount];
        final Set<String> uniqueColumnLabels = new HashSet<>(columnCount);

        // Labels and types are cached in arrays indexed from 0, while JDBC columns are numbered
        // from 1, which is why iCol = i + 1.
        for (int i = 0; i < columnCount; i++) {
            final int iCol = i + 1;
            columnLabels[i] = resultSetMetaData.getColumnLabel(iCol);
            final String columnLabel = columnLabels[i];

            if (Strings.isNullOrEmpty(columnLabel)) {
                throw ResultSetProcessingException.emptyColumnLabelException(iCol);
            }
            // HashSet.add returns false for a label already present. The check is case-sensitive,
            // so labels such as ID and id are both accepted.
            if (!uniqueColumnLabels.add(columnLabel)) {
                throw ResultSetProcessingException.duplicateColumnLabelException(columnLabel);
            }

            columnTypes[i] = resultSetMetaData.getColumnType(iCol);
            LOG.debug("rs has column {} with data type {} ({})", columnLabel, columnTypes[i], resultSetMetaData.getColumnTypeName(iCol));
        }

        final List<ImmutableDictionary> resultList = new ArrayList<>();
        // The limit is tested before rs.next(), so the loop never advances the cursor past the
        // last row it will read.
        while (resultList.size() < resultSetRowLimit && rs.next()) {

            ImmutableDictionaryBuilder row = ImmutableDictionaryBuilder.builder();
            for (int i = 0; i < columnCount; i++) {
                final int iCol = i + 1;
                final String columnLabel = columnLabels[i];
                // Checking getObject for null first keeps SQL NULL distinct, because getInt,
                // getDouble and getBoolean return 0 or false for NULL.
                if (rs.getObject(iCol) == null) {
                    row.put(columnLabel, Type.NULL.nullValue());
                } else {
                    addColumnValue(row, columnLabel, columnTypes[i], rs, iCol);
                }
            }
            resultList.add(row.build());
        }

        // Confirm if the result set fits within our row limit. If there are more rows remaining, we need to
        // flag that this result set was truncated.
        boolean hasRowsRemaining = false;
        try {
            hasRowsRemaining = rs.next();
        } catch (Exception e) {
            // If rs.next() fails here, the result set is treated as not truncated.
        }

        // Example: with a limit of 2 and three rows, two rows are read, the probe finds the third,
        // and the result is flagged truncated; with exactly two rows the probe returns false. A
        // limit of zero or less reads no rows and is flagged truncated whenever any row exists.
        if (hasRowsRemaining) {
            LOG.warn("Result set was truncated to {} rows due to size limits.", resultSetRowLimit);
            return ProcessedResultSet.getProcessedResultSetTruncated(resultList);
        } else {
            return ProcessedResultSet.getProcessedResultSetNotTruncated(resultList);
        }
    }

    /**
     * Switches on the java.sql.Types code captured from the metadata, and each handled case puts
     * exactly one entry under columnLabel.
     */
    private static void addColumnValue(ImmutableDictionaryBuilder row, String columnLabel, int columnType, ResultSet rs, int iCol) throws SQLException, IOException {
        switch (columnType) {
            case Types.BOOLEAN:
                // BOOLEAN and BIT become a BOOLEAN Value built from 1 for true and 0 for false.
                row.put(columnLabel, Type.BOOLEAN.valueOf(rs.getBoolean(iCol) ? 1 : 0));
                break;
            case Types.BIT:
                row.put(columnLabel, Type.BOOLEAN.valueOf(rs.getBoolean(iCol) ? 1 : 0));
                break;
            case Types.TINYINT:
                row.put(columnLabel, Type.INTEGER.valueOf(rs.getInt(iCol)));
                break;
            case Types.SMALLINT:
                row.put(columnLabel, Type.INTEGER.valueOf(rs.getInt(iCol)));
                break;
            case Types.INTEGER:
                row.put(columnLabel, Type.INTEGER.valueOf(rs.getInt(iCol)));
                break;
            case Types.BIGINT:
                // BIGINT is widened to double, so magnitudes above 2^53 are rounded to the nearest
                // representable double.
                row.put(columnLabel, Type.DOUBLE.valueOf((double)rs.getLong(iCol)));
                break;
            case Types.REAL:
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            case Types.FLOAT:
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            case Types.DOUBLE:
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            case Types.NUMERIC:
                // NUMERIC and DECIMAL are read through getDouble, so digits beyond double
                // precision are lost.
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            case Types.DECIMAL:
                row.put(columnLabel, Type.DOUBLE.valueOf(rs.getDouble(iCol)));
                break;
            case Types.CHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            case Types.VARCHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            case Types.LONGVARCHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            case Types.DATE:
                row.put(columnLabel, Type.DATE.valueOf(Cast.toKDate(rs.getDate(iCol))));
                break;
            case Types.TIME:
                row.put(columnLabel, Type.TIME.valueOf(Cast.toKTime(rs.getTime(iCol))));
                break;
            case Types.TIMESTAMP:
                row.put(columnLabel, Type.TIMESTAMP.valueOf(Cast.toKTimestamp(rs.getTimestamp(iCol))));
                break;
            case Types.CLOB:
                row.put(columnLabel, Type.STRING.valueOf(readStringFromClob(rs.getClob(iCol))));
                break;
            // NCLOB is read with getClob and the same reader that CLOB uses.
            case Types.NCLOB:
                row.put(columnLabel, Type.STRING.valueOf(readStringFromClob(rs.getClob(iCol))));
                break;
            case Types.NCHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            case Types.NVARCHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;
            case Types.LONGNVARCHAR:
                row.put(columnLabel, Type.STRING.valueOf(rs.getString(iCol)));
                break;

            // An unsupported type adds no entry, so the row lacks this label rather than holding a
            // null value.
            default:
                // We can't handle any more types at this time.
                LOG.debug("The datatype {} for {} is not supported.", columnType, columnLabel);
                break;
        }
    }

    /**
     * Reads the CLOB's character stream in 4096-char chunks into a StringBuilder.
     * Try-with-resources closes the reader even if a read throws.
     */
    public static String readStringFromClob(Clob clob) throws IOException, SQLException {
        StringBuilder builder = new StringBuilder(ResultSetUtils.MAX_INT_CLOB_LENGTH);
        try (Reader reader = clob.getCharacterStream()) {
            char[] charArray = new char[4096];
            int length;
            // Stops once the builder reaches MAX_INT_CLOB_LENGTH characters, but the last read can add
            // up to 4095 more.
            while (builder.length() < ResultSetUtils.MAX_INT_CLOB_LENGTH && (length = reader.read(charArray)) != -1) {
                // Appends only the number of chars actually read, since the final read can fill
                // less than the buffer.
                builder.append(charArray, 0, length);
            }
        }
        return builder.toString();
    }
}
