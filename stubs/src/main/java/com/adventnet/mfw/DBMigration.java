// Stand-in for the help-desk server's start: the database migration that `Starter DBMigration
// TYPE DESTDB_CONF` runs. It copies every table of the installation's data dictionary into the
// destination of DESTDB_CONF, driven by conf/db_migration.conf (prepost.handler, handler1,
// handler1.row, migrate.table.ignore.data, sanity.test.handler, sanity.test.module).
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.handler.AbstractDBMigrationHandler;
import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.db.migration.test.SanityTestHandler;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class DBMigration {

    private Properties conf;
    private AbstractDBMigrationHandler handler;
    private final Map<String, TableDefinition> tables = new LinkedHashMap<>();
    private final Set<String> migrated = new HashSet<>();
    private int rows;
    private int dropped;

    /** Runs the migration; 0 when it succeeded, 1 when it failed (what the server's start exits with). */
    public static int migrate(String destType, String destConfPath) {
        try {
            return new DBMigration().run(destType, destConfPath) ? 0 : 1;
        } catch (Exception e) {
            ConsoleOut.println("DBMigration failed : " + e);
            e.printStackTrace();
            return 1;
        }
    }

    private boolean run(String destType, String destConfPath) throws Exception {
        conf = load(new File(SDDataManager.getInstance().getConfDir(), "db_migration.conf").getPath());
        Properties dest = PersistenceInitializer.getDBProps(destConfPath);
        DBMigrationPrePostHandler prePost = (DBMigrationPrePostHandler) instance("prepost.handler");
        handler = (AbstractDBMigrationHandler) instance("handler1");
        if (handler == null) {
            handler = new AbstractDBMigrationHandler() {
            };
        }
        Set<String> rowTables = names("handler1.row");
        Set<String> ignoreData = names("migrate.table.ignore.data");

        PersistenceInitializer.initializeMickey(true, true);
        for (DataDictionary dd : SchemaBrowserUtil.getDataDictionaries()) {
            for (TableDefinition td : dd.getTableDefinitions()) {
                tables.put(td.getTableName(), td);
            }
        }
        List<?> order = PersistenceUtil.sortTables(new ArrayList<>(tables.keySet()));
        ConsoleOut.println("DBMigration : " + tables.size() + " tables to " + destType + " " + dest.getProperty("url"));

        try (Connection src = RelationalAPI.getInstance().getConnection(); Connection dst = destination(dest)) {
            if (prePost != null) {
                prePost.preInvoke();
            }
            dst.setAutoCommit(false);
            int withoutData = 0;
            for (Object name : order) {
                TableDefinition td = tables.get(name);
                if (!handler.processTable(td.getTableName())) {
                    ConsoleOut.println("Skipped table " + td.getTableName());
                    continue;
                }
                handler.preInvokeForCreateTable(td.getTableName());
                RelationalAPI.getInstance().createTable(dst, td);
                handler.postInvokeForCreateTable(td.getTableName());
                migrated.add(td.getTableName());
                if (ignoreData.contains(td.getTableName().toLowerCase())) {
                    withoutData++;
                    ConsoleOut.println("Created table " + td.getTableName() + " (data not migrated)");
                    continue;
                }
                copyRows(src, dst, td, rowTables.contains(td.getTableName().toLowerCase()));
            }
            dst.commit();
            if (prePost != null) {
                prePost.postInvoke();
            }
            int differences = sanityTest(src, dst, ignoreData);
            ConsoleOut.println("DBMigration " + (differences == 0 ? "completed" : "failed") + " : " + migrated.size() + " tables created, "
                    + rows + " rows migrated, " + dropped + " rows left out by the handler, " + withoutData
                    + " tables without data, " + differences + " sanity test differences");
            return differences == 0;
        }
    }

    private void copyRows(Connection src, Connection dst, TableDefinition td, boolean throughHandler) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(td.getTableName()));
        handler.preInvokeForFetchdata(query);
        List<String> columns = handler.getSelectColumns(query);
        List<Object> params = new ArrayList<>();
        String select = "SELECT " + String.join(", ", columns) + " FROM " + td.getTableName()
                + (query.getCriteria() == null ? "" : " WHERE " + query.getCriteria().toSQL(params));
        String insert = "INSERT INTO " + td.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        int count = 0;
        int left = 0;
        try (PreparedStatement get = src.prepareStatement(select); PreparedStatement put = dst.prepareStatement(insert)) {
            for (int i = 0; i < params.size(); i++) {
                get.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = get.executeQuery()) {
                while (rs.next()) {
                    Row row = new Row(td.getTableName());
                    for (int i = 0; i < columns.size(); i++) {
                        row.set(columns.get(i), rs.getObject(i + 1));
                    }
                    if (throughHandler) {
                        row = handler.preInvokeForInsert(row);
                        if (row == null) {
                            left++;
                            continue;
                        }
                    }
                    for (int i = 0; i < columns.size(); i++) {
                        bind(put, i + 1, td.getColumnDefinitionByName(columns.get(i)), row.get(columns.get(i)));
                    }
                    put.addBatch();
                    if (++count % 500 == 0) {
                        put.executeBatch();
                    }
                }
            }
            put.executeBatch();
        }
        rows += count;
        dropped += left;
        ConsoleOut.println("Migrated table " + td.getTableName() + " : " + count + " rows" + (left > 0 ? ", " + left + " left out" : ""));
    }

    /** Binds the value converted to the column's type (false into a CHAR column is the text "false"). */
    static void bind(PreparedStatement ps, int index, ColumnDefinition cd, Object value) throws Exception {
        String type = cd == null ? "CHAR" : cd.getDataType();
        int sqlType = sqlType(type);
        if (value == null) {
            ps.setNull(index, sqlType);
        } else if (sqlType == Types.BINARY) {
            ps.setBytes(index, value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            ps.setObject(index, convert(type, value), sqlType);
        }
    }

    static Object convert(String type, Object value) {
        String text = value.toString().trim();
        switch (type) {
            case "BIGINT":
                return value instanceof Number ? ((Number) value).longValue() : value instanceof Boolean ? ((Boolean) value ? 1L : 0L) : Long.valueOf(text);
            case "INTEGER":
                return value instanceof Number ? ((Number) value).intValue() : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Integer.valueOf(text);
            case "BOOLEAN":
                if (value instanceof Boolean) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).intValue() != 0 : "true".equalsIgnoreCase(text) || "t".equalsIgnoreCase(text) || "1".equals(text);
            case "TIMESTAMP":
                if (value instanceof java.util.Date) {
                    return new Timestamp(((java.util.Date) value).getTime());
                }
                return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(text);
            default:
                return value.toString();
        }
    }

    private static int sqlType(String type) {
        switch (type) {
            case "BIGINT":
                return Types.BIGINT;
            case "INTEGER":
                return Types.INTEGER;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "SCHAR":
            case "BLOB":
                return Types.BINARY;
            default:
                return Types.VARCHAR;
        }
    }

    /** Row counts of the migrated tables of the sanity test's modules; the differences not ignored. */
    private int sanityTest(Connection src, Connection dst, Set<String> ignoreData) throws Exception {
        SanityTestHandler sanity = (SanityTestHandler) instance("sanity.test.handler");
        Set<String> modules = names("sanity.test.module");
        if (sanity == null || modules.isEmpty()) {
            ConsoleOut.println("Sanity test not configured, skipped");
            return 0;
        }
        int differences = 0;
        int compared = 0;
        for (DataDictionary dd : SchemaBrowserUtil.getDataDictionaries()) {
            if (!modules.contains(dd.getName().toLowerCase())) {
                continue;
            }
            for (TableDefinition td : dd.getTableDefinitions()) {
                String table = td.getTableName();
                if (!migrated.contains(table) || ignoreData.contains(table.toLowerCase())) {
                    continue;
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable(table));
                sanity.preInvokeForSelectSQL(query);
                long source = count(src, query);
                long destination = count(dst, query);
                compared++;
                if (source != destination) {
                    JSONObject diff = new JSONObject();
                    diff.put("table", table);
                    diff.put("source", source);
                    diff.put("destination", destination);
                    if (sanity.isDiffIgnorable(table, diff)) {
                        ConsoleOut.println("Sanity test : difference ignored " + diff);
                    } else {
                        ConsoleOut.println("Sanity test : difference " + diff);
                        differences++;
                    }
                }
            }
        }
        ConsoleOut.println("Sanity test : " + compared + " tables compared, " + differences + " differences");
        return differences;
    }

    private static long count(Connection con, SelectQuery query) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM " + query.getTableList().get(0).getTableName()
                + (query.getCriteria() == null ? "" : " WHERE " + query.getCriteria().toSQL(params));
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static Connection destination(Properties dest) throws Exception {
        String driver = dest.getProperty("drivername");
        if (driver != null && !driver.trim().isEmpty()) {
            Class.forName(driver.trim());
        }
        return DriverManager.getConnection(dest.getProperty("url"), dest.getProperty("username"), dest.getProperty("password"));
    }

    private Object instance(String key) throws Exception {
        String className = conf.getProperty(key);
        return className == null || className.trim().isEmpty() ? null : Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    /** The key's comma-separated names, lower case; none when the key is absent (or commented out). */
    private Set<String> names(String key) {
        Set<String> names = new HashSet<>();
        for (String name : conf.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim().toLowerCase());
            }
        }
        return names;
    }

    private static Properties load(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }
}
