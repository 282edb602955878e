package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Connections of the tools to the database named in conf/database_params.conf.
 */
public class ConnectionUtil {

    /** Set by a tool that wants the database server stopped when it is done with it. */
    public static boolean stopDBServer = false;

    private static final List<Connection> OPENED = new ArrayList<>();

    private static Properties dbProps() throws Exception {
        return PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
    }

    /**
     * postgres, mssql or mysql, from the url of the params file. Example: jdbc:sqlserver://h:1433;databaseName=sd
     * gives mssql.
     */
    public static String getActiveDBServer() throws Exception {
        String url = dbProps().getProperty("url", "").trim().toLowerCase();
        if (url.startsWith("jdbc:postgresql:")) {
            return "postgres";
        } else if (url.startsWith("jdbc:sqlserver:")) {
            return "mssql";
        } else if (url.startsWith("jdbc:mysql:")) {
            return "mysql";
        }
        throw new IllegalStateException("Unknown database server in url " + url);
    }

    /** A new connection to the installation's database; shutDownDB closes it if the caller did not. */
    public static Connection getConnection(String dbserver) throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        synchronized (OPENED) {
            OPENED.removeIf(c -> {
                try {
                    return c.isClosed();
                } catch (Exception e) {
                    return true;
                }
            });
            OPENED.add(con);
        }
        return con;
    }

    /**
     * The database name in the url. Examples: jdbc:postgresql://localhost:55432/servicedesk?ssl=false gives
     * servicedesk; jdbc:sqlserver://host:1433;databaseName=sd;encrypt=false gives sd.
     */
    public static String getDataBase() throws Exception {
        String url = dbProps().getProperty("url", "").trim();
        int idx = url.toLowerCase().indexOf("databasename=");
        if (idx >= 0) {
            String name = url.substring(idx + "databasename=".length());
            return name.contains(";") ? name.substring(0, name.indexOf(';')) : name;
        }
        String rest = url.substring(url.indexOf("//") + 2);
        String name = rest.substring(rest.indexOf('/') + 1);
        for (char end : new char[]{'?', ';'}) {
            if (name.indexOf(end) >= 0) {
                name = name.substring(0, name.indexOf(end));
            }
        }
        return name;
    }

    /** TABLE_NAME of every TableDetails row, in TABLE_ID order. */
    public static List getTbLstFrTDetails() throws Exception {
        List<String> tables = new ArrayList<>();
        try (Connection con = getConnection(getActiveDBServer()); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM TableDetails ORDER BY TABLE_ID")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    /**
     * Closes the connections opened here and still open. The database server itself is external to the
     * tools and keeps running, whatever stopDBServer says.
     */
    public static void shutDownDB() {
        synchronized (OPENED) {
            for (Connection con : OPENED) {
                try {
                    con.close();
                } catch (Exception e) {
                    // already unusable
                }
            }
            OPENED.clear();
        }
    }
}
