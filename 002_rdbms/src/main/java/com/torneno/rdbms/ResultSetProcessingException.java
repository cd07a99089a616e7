/*
 * Checked exception that identifies a column-label problem by an error key and parameters. The
 * implicit no-argument super() leaves its message null.
 */
package com.torneno.rdbms;

public class ResultSetProcessingException extends Exception {
    public static final String EMPTY_COLUMN_LABEL_ERROR_KEY = "emptyColumnLabel";
    public static final String DUPLICATE_COLUMN_LABEL_ERROR_KEY = "duplicateColumnLabel";
    private final Object[] parameters;
    private final String errorKey;

    /**
     * Parameters are kept in varargs order, and each factory passes exactly one.
     */
    private ResultSetProcessingException(String errorKey, Object... parameters) {
        this.errorKey = errorKey;
        this.parameters = parameters;
    }

    /**
     * columnPosition is the 1-based JDBC column index.
     */
    public static ResultSetProcessingException emptyColumnLabelException(int columnPosition) {
        return new ResultSetProcessingException(EMPTY_COLUMN_LABEL_ERROR_KEY, columnPosition);
    }

    /**
     * columnLabel is the label that was seen a second time.
     */
    public static ResultSetProcessingException duplicateColumnLabelException(String columnLabel) {
        return new ResultSetProcessingException(DUPLICATE_COLUMN_LABEL_ERROR_KEY, columnLabel);
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getErrorKey() {
        return errorKey;
    }
}
