// Stand-in for the help-desk server's persistence framework: the table definitions of one module.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataDictionary {

    private final String moduleName;
    private final Map<String, TableDefinition> tables = new LinkedHashMap<>();

    public DataDictionary(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getName() {
        return moduleName;
    }

    /** Looked up case-insensitively; null when the module has no such table. */
    public TableDefinition getTableDefinitionByName(String tableName) {
        return tableName == null ? null : tables.get(tableName.toLowerCase());
    }

    public List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(tables.values());
    }

    public void addTableDefinition(TableDefinition td) {
        tables.put(td.getTableName().toLowerCase(), td);
    }

    public TableDefinition removeTableDefinition(String tableName) {
        return tables.remove(tableName.toLowerCase());
    }
}
