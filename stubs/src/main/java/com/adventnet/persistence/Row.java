// Stand-in for the help-desk server's persistence framework: one row of a table; column names
// are case-insensitive, values as JDBC gives them.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Row {

    private final String tableName;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        names.putIfAbsent(columnName.toUpperCase(), columnName);
        values.put(columnName.toUpperCase(), value);
    }

    /** The column names, in the order they were set. */
    public List<String> getColumns() {
        return new ArrayList<>(names.values());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Row && ((Row) o).tableName.equalsIgnoreCase(tableName) && Objects.deepEquals(((Row) o).values, values);
    }

    @Override
    public int hashCode() {
        return tableName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
