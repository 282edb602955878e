// Stand-in for the help-desk server's persistence framework: the data dictionaries of the modules,
// loaded from the metadata tables (Module, TableDetails, ColumnDetails, PKDefinition, FKDefinition,
// FKColumnDefinition) of the installation's database.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchemaBrowserUtil {

    private static Map<String, DataDictionary> dictionaries;
    private static String loadedFor;

    /** The module's dictionary (loaded when not yet), or null when the module has no table. */
    public static DataDictionary getDataDictionary(String moduleName) throws Exception {
        return loaded().get(moduleName);
    }

    public static Collection<DataDictionary> getDataDictionaries() throws Exception {
        return loaded().values();
    }

    public static void loadAllDDs() throws Exception {
        Map<String, DataDictionary> dds = new LinkedHashMap<>();
        Map<Long, TableDefinition> byId = new HashMap<>();
        Map<Long, String> columnNames = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT m.MODULENAME, t.TABLE_ID, t.TABLE_NAME FROM TableDetails t INNER JOIN Module m ON t.MODULE_ID = m.MODULE_ID ORDER BY t.TABLE_ID")) {
                while (rs.next()) {
                    TableDefinition td = new TableDefinition(rs.getString(3), rs.getString(1));
                    byId.put(rs.getLong(2), td);
                    dds.computeIfAbsent(td.getModuleName(), DataDictionary::new).addTableDefinition(td);
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_ID, COLUMN_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE FROM ColumnDetails ORDER BY COLUMN_ID")) {
                while (rs.next()) {
                    TableDefinition td = byId.get(rs.getLong(1));
                    if (td != null) {
                        td.addColumnDefinition(new ColumnDefinition(rs.getString(3), rs.getString(4), rs.getInt(5)));
                        columnNames.put(rs.getLong(2), rs.getString(3));
                    }
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_ID, COLUMN_ID FROM PKDefinition ORDER BY COLUMN_ID")) {
                while (rs.next()) {
                    TableDefinition td = byId.get(rs.getLong(1));
                    if (td != null && columnNames.containsKey(rs.getLong(2))) {
                        td.addPrimaryKeyColumn(columnNames.get(rs.getLong(2)));
                    }
                }
            }
            Map<Long, ForeignKeyDefinition> fks = new LinkedHashMap<>();
            try (ResultSet rs = stmt.executeQuery("SELECT FK_ID, TABLE_ID, MASTER_TABLE FROM FKDefinition ORDER BY FK_ID")) {
                while (rs.next()) {
                    TableDefinition td = byId.get(rs.getLong(2));
                    if (td != null) {
                        ForeignKeyDefinition fk = new ForeignKeyDefinition(td.getTableName(), rs.getString(3), new ArrayList<>(), new ArrayList<>());
                        fks.put(rs.getLong(1), fk);
                        td.addForeignKey(fk);
                    }
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT FK_ID, COLUMN_ID, MASTER_COLUMN FROM FKColumnDefinition ORDER BY FK_ID, COLUMN_ID")) {
                while (rs.next()) {
                    ForeignKeyDefinition fk = fks.get(rs.getLong(1));
                    if (fk != null) {
                        fk.getSlaveColumns().add(columnNames.get(rs.getLong(2)));
                        fk.getMasterColumns().add(rs.getString(3));
                    }
                }
            }
        }
        dictionaries = dds;
        loadedFor = SDDataManager.getInstance().getRootDir();
    }

    static void addTableDefinition(String moduleName, TableDefinition td) throws Exception {
        DataDictionary dd = loaded().computeIfAbsent(moduleName, DataDictionary::new);
        if (dd.getTableDefinitionByName(td.getTableName()) == null) {
            dd.addTableDefinition(td);
        }
    }

    static void forgetAll() {
        dictionaries = null;
        loadedFor = null;
    }

    private static Map<String, DataDictionary> loaded() throws Exception {
        if (dictionaries == null || !String.valueOf(loadedFor).equals(SDDataManager.getInstance().getRootDir())) {
            loadAllDDs();
        }
        return dictionaries;
    }
}
