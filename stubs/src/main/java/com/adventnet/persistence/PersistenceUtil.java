// Stand-in for the help-desk server's persistence framework: orders tables by their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersistenceUtil {

    /**
     * A new list of the same names: each table comes after the tables of the list it references
     * (per the loaded data dictionaries); otherwise the given order is kept.
     */
    public static List sortTables(List tables) throws Exception {
        List<String> sorted = new ArrayList<>();
        Set<String> visiting = new HashSet<>();
        for (Object table : tables) {
            visit((String) table, tables, sorted, visiting);
        }
        return sorted;
    }

    private static void visit(String table, List tables, List<String> sorted, Set<String> visiting) throws Exception {
        if (contains(sorted, table) || !visiting.add(table.toLowerCase())) {
            return;
        }
        TableDefinition td = definition(table);
        if (td != null && td.getForeignKeyList() != null) {
            for (Object o : td.getForeignKeyList()) {
                String master = ((ForeignKeyDefinition) o).getMasterTableName();
                for (Object t : tables) {
                    if (((String) t).equalsIgnoreCase(master) && !master.equalsIgnoreCase(table)) {
                        visit((String) t, tables, sorted, visiting);
                    }
                }
            }
        }
        sorted.add(table);
    }

    private static boolean contains(List<String> list, String name) {
        for (String s : list) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static TableDefinition definition(String table) throws Exception {
        for (DataDictionary dd : SchemaBrowserUtil.getDataDictionaries()) {
            TableDefinition td = dd.getTableDefinitionByName(table);
            if (td != null) {
                return td;
            }
        }
        return null;
    }
}
