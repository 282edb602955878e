// Stand-in for the help-desk server's persistence framework: the rows a query brought back,
// grouped by table (table names case-insensitive).
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    /** Adds the row unless an equal one of its table is already there. */
    public void addRow(Row row) {
        List<Row> list = rows.computeIfAbsent(row.getTableName().toLowerCase(), k -> new ArrayList<>());
        if (!list.contains(row)) {
            list.add(row);
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return rows.containsKey(tableName.toLowerCase());
    }

    public Iterator getRows(String tableName) {
        return rows.getOrDefault(tableName.toLowerCase(), Collections.emptyList()).iterator();
    }

    /** The table's first row, or null. */
    public Row getRow(String tableName) {
        List<Row> list = rows.get(tableName.toLowerCase());
        return list == null ? null : list.get(0);
    }

    /** The column's value in the table's first row, or null. */
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }
}
