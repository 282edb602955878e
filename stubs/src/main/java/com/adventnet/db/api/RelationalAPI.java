// Stand-in for the help-desk server's persistence framework: connections to the installation's
// database (conf/database_params.conf) and DDL from table definitions.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A new connection from the params file; the caller closes it. */
    public Connection getConnection() throws Exception {
        Properties props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        String driver = props.getProperty("drivername");
        if (driver != null && !driver.isEmpty()) {
            Class.forName(driver.trim());
        }
        return DriverManager.getConnection(props.getProperty("url").trim(), props.getProperty("username"), props.getProperty("password"));
    }

    /** CREATE TABLE with the definition's columns and primary key; foreign keys stay in the metadata only. */
    public void createTable(TableDefinition td, Properties options) throws Exception {
        try (Connection con = getConnection()) {
            createTable(con, td);
        }
    }

    /** The same CREATE TABLE through the given connection (the migration's destination). */
    public void createTable(Connection con, TableDefinition td) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(td.getTableName()).append(" (");
        for (int i = 0; i < td.getColumnList().size(); i++) {
            ColumnDefinition cd = td.getColumnList().get(i);
            sql.append(i == 0 ? "" : ", ").append(cd.getColumnName()).append(' ').append(sqlType(cd));
        }
        if (!td.getPrimaryKeyColumns().isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", td.getPrimaryKeyColumns())).append(')');
        }
        sql.append(')');
        try (Statement stmt = con.createStatement()) {
            stmt.execute(sql.toString());
        }
    }

    public void dropTable(String tableName, boolean cascade, Properties options) throws Exception {
        try (Connection con = getConnection(); Statement stmt = con.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS " + tableName + " CASCADE");
        }
    }

    private static String sqlType(ColumnDefinition cd) {
        switch (cd.getDataType()) {
            case "CHAR":
            case "NCHAR":
                return "VARCHAR(" + (cd.getMaxLength() > 0 ? cd.getMaxLength() : 250) + ")";
            case "SCHAR":
            case "BLOB":
                return "BYTEA";
            case "BIGINT":
            case "INTEGER":
            case "BOOLEAN":
            case "TIMESTAMP":
                return cd.getDataType();
            default:
                throw new IllegalArgumentException("Unknown type " + cd.getDataType() + " of column " + cd.getColumnName());
        }
    }
}
