// Stand-in for the help-desk server's persistence framework: creates tables with their metadata,
// runs select and delete queries as SQL with bound values.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Criteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataAccess {

    /** Creates the table, records it in the metadata tables and adds it to its module's dictionary. */
    public static void createTable(String moduleName, TableDefinition td) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            createTable(con, moduleName, td);
        }
    }

    /** The same on the given connection. */
    public static void createTable(Connection con, String moduleName, TableDefinition td) throws Exception {
        RelationalAPI.getInstance().createTable(con, td);
        addTableMetaData(con, moduleName, td);
    }

    /** The TableDetails, ColumnDetails, PKDefinition, FKDefinition and FKColumnDefinition rows of an existing table. */
    public static void addTableMetaData(Connection con, String moduleName, TableDefinition td) throws Exception {
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            Long moduleId = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT MODULE_ID FROM Module WHERE MODULENAME = ?")) {
                ps.setString(1, moduleName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        moduleId = rs.getLong(1);
                    }
                }
            }
            if (moduleId == null) {
                moduleId = nextId(con, "Module", "MODULE_ID");
                update(con, "INSERT INTO Module (MODULE_ID, MODULENAME) VALUES (?, ?)", moduleId, moduleName);
            }
            long tableId = nextId(con, "TableDetails", "TABLE_ID");
            update(con, "INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULE_ID) VALUES (?, ?, ?)", tableId, td.getTableName(), moduleId);
            long columnId = nextId(con, "ColumnDetails", "COLUMN_ID");
            List<String> names = new ArrayList<>();
            for (ColumnDefinition cd : td.getColumnList()) {
                update(con, "INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE) VALUES (?, ?, ?, ?, ?)",
                        columnId + names.size(), tableId, cd.getColumnName(), cd.getDataType(), cd.getMaxLength());
                names.add(cd.getColumnName().toUpperCase());
            }
            for (String pk : td.getPrimaryKeyColumns()) {
                update(con, "INSERT INTO PKDefinition (TABLE_ID, COLUMN_ID) VALUES (?, ?)", tableId, columnId + names.indexOf(pk.toUpperCase()));
            }
            if (td.getForeignKeyList() != null) {
                long fkId = nextId(con, "FKDefinition", "FK_ID");
                for (Object o : td.getForeignKeyList()) {
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
                    update(con, "INSERT INTO FKDefinition (FK_ID, TABLE_ID, MASTER_TABLE) VALUES (?, ?, ?)", fkId, tableId, fk.getMasterTableName());
                    for (int i = 0; i < fk.getSlaveColumns().size(); i++) {
                        update(con, "INSERT INTO FKColumnDefinition (FK_ID, COLUMN_ID, MASTER_COLUMN) VALUES (?, ?, ?)",
                                fkId, columnId + names.indexOf(fk.getSlaveColumns().get(i).toUpperCase()), fk.getMasterColumns().get(i));
                    }
                    fkId++;
                }
            }
            con.commit();
        } catch (Exception e) {
            con.rollback();
            throw e;
        } finally {
            con.setAutoCommit(autoCommit);
        }
        SchemaBrowserUtil.addTableDefinition(moduleName, td);
    }

    public static DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** Runs the select; each result row is split into one Row per table (left-joined misses left out). */
    public static DataObject get(SelectQuery query) throws Exception {
        DataObject dobj = new DataObject();
        List<Table> tables = query.getTableList();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            List<Column> columns = new ArrayList<>(query.getSelectColumns());
            if (columns.isEmpty()) {
                for (Table t : tables) {
                    try (ResultSet rs = con.getMetaData().getColumns(null, null, t.getTableName().toLowerCase(), null)) {
                        while (rs.next()) {
                            columns.add(Column.getColumn(t.getTableName(), rs.getString("COLUMN_NAME").toUpperCase()));
                        }
                    }
                }
            }
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i).getTableAlias()).append('.').append(columns.get(i).getColumnName());
            }
            sql.append(" FROM ").append(tables.get(0).getTableName());
            for (Join join : query.getJoins()) {
                sql.append(join.toSQL());
            }
            List<Object> params = new ArrayList<>();
            if (query.getCriteria() != null) {
                sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
            }
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        for (Table t : tables) {
                            Row row = new Row(t.getTableName());
                            boolean any = false;
                            for (int i = 0; i < columns.size(); i++) {
                                if (columns.get(i).getTableAlias().equalsIgnoreCase(t.getTableName())) {
                                    Object v = rs.getObject(i + 1);
                                    any |= v != null;
                                    row.set(columns.get(i).getColumnName(), v);
                                }
                            }
                            if (any) {
                                dobj.addRow(row);
                            }
                        }
                    }
                }
            }
        }
        return dobj;
    }

    /** Deletes the rows of the query's table that its joins and criteria select; the count deleted. */
    public static int delete(DeleteQuery query) throws Exception {
        String table = query.getTableName();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        List<Object> params = new ArrayList<>();
        if (query.getCriteria() != null || !query.getJoins().isEmpty()) {
            sql.append(" WHERE ctid IN (SELECT ").append(table).append(".ctid FROM ").append(table);
            for (Join join : query.getJoins()) {
                sql.append(join.toSQL());
            }
            if (query.getCriteria() != null) {
                sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
            }
            sql.append(')');
        }
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql.toString())) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws Exception {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    private static long nextId(Connection con, String table, String column) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void update(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, Arrays.asList(values));
            ps.executeUpdate();
        }
    }
}
