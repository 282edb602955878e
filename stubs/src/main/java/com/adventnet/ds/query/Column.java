// Stand-in for the help-desk server's persistence framework: a table's column named in a query.
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;

    private Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    String toSQL() {
        return tableAlias + "." + columnName;
    }
}
