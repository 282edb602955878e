// Stand-in for the help-desk server's database monitor: settings and sizes read from the database itself
// (PostgreSQL: pg_settings and pg_database_size; SQL Server: its catalog views).
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class DBMonitoring {

    private static final DBMonitoring INSTANCE = new DBMonitoring();
    private static final String[] PG_SETTINGS = { "max_connections", "shared_buffers", "listen_addresses", "work_mem", "maintenance_work_mem" };

    public static DBMonitoring getInstance() {
        return INSTANCE;
    }

    /** The PostgreSQL settings the health meter shows, each in its base unit (8 kB pages, kB), as text. */
    public HashMap getPGSQLDetails() throws Exception {
        HashMap details = new HashMap();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT name, setting FROM pg_settings WHERE name = ANY (?)")) {
            ps.setArray(1, con.createArrayOf("text", PG_SETTINGS));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    details.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return details;
    }

    /** The size of the connected PostgreSQL database in bytes. */
    public Long getDBSize() throws Exception {
        return Long.valueOf(firstValue("SELECT pg_database_size(current_database())"));
    }

    public String getRecoveryModel() throws Exception {
        return firstValue("SELECT recovery_model_desc FROM sys.databases WHERE name = DB_NAME()");
    }

    /**
     * SQL Server: read committed snapshot (RCSI) and, for the log and the data file, size, growth and
     * maximum size in 8 kB pages as text and whether the growth is a percentage; null when no file is listed.
     */
    public HashMap getGrowthandSize() throws Exception {
        HashMap details = new HashMap();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement("SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = DB_NAME()");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    details.put("RCSI", rs.getString(1));
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT type, size, growth, is_percent_growth, max_size FROM sys.database_files WHERE type IN (0, 1)");
                 ResultSet rs = ps.executeQuery()) {
                boolean found = false;
                while (rs.next()) {
                    String prefix = rs.getInt(1) == 1 ? "LOGFILE_" : "DATAFILE_";
                    details.put(prefix + "SIZE", String.valueOf(rs.getLong(2)));
                    details.put(prefix + "GROWTH", String.valueOf(rs.getLong(3)));
                    details.put(prefix + "IS_PERCENTGROWTH", Boolean.valueOf(rs.getBoolean(4)));
                    details.put(prefix + "MAXSIZE", String.valueOf(rs.getLong(5)));
                    found = true;
                }
                if (!found) {
                    return null;
                }
            }
        }
        return details;
    }

    public boolean getviewServerStatePermission() throws Exception {
        return "1".equals(firstValue("SELECT HAS_PERMS_BY_NAME(NULL, NULL, 'VIEW SERVER STATE')"));
    }

    /** When the last transaction log backup of the database finished, or null when there was none. */
    public String getLastBackupTime() throws Exception {
        return firstValue("SELECT MAX(backup_finish_date) FROM msdb.dbo.backupset WHERE database_name = DB_NAME() AND type = 'L'");
    }

    /** Whether the activity monitoring procedure sp_WhoIsActive is installed. */
    public boolean getsp_whoisactive() throws Exception {
        return firstValue("SELECT OBJECT_ID('master.dbo.sp_WhoIsActive')") != null;
    }

    private String firstValue(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
