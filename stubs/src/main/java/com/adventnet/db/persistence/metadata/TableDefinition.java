// Stand-in for the help-desk server's persistence framework: a table's definition (columns,
// primary key, foreign keys) in its module.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private final String tableName;
    private final String moduleName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

    public TableDefinition(String tableName, String moduleName) {
        this.tableName = tableName;
        this.moduleName = moduleName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /** The column of that name, case-insensitive, or null. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public List<String> getPrimaryKeyColumns() {
        return primaryKey;
    }

    /** The foreign keys, or null when there are none. */
    public List getForeignKeyList() {
        return foreignKeys.isEmpty() ? null : foreignKeys;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columns.add(cd);
    }

    public void addPrimaryKeyColumn(String columnName) {
        primaryKey.add(columnName);
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        foreignKeys.add(fk);
    }
}
