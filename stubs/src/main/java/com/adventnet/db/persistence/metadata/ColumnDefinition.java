// Stand-in for the help-desk server's persistence framework: one column of a table definition.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final String columnName;
    private final String dataType;
    private final int maxLength;

    public ColumnDefinition(String columnName, String dataType, int maxLength) {
        this.columnName = columnName;
        this.dataType = dataType.toUpperCase();
        this.maxLength = maxLength;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The framework type: BIGINT, INTEGER, BOOLEAN, CHAR, NCHAR, SCHAR, BLOB, TIMESTAMP. */
    public String getDataType() {
        return dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
