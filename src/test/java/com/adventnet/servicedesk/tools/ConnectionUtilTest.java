/*
 * Checks ConnectionUtil against a fresh test installation: the database server and database name
 * it reads from the configuration, the table list it takes from the TableDetails metadata, and
 * that shutDownDB closes connections it handed out. Each test starts from
 * TestInstallation.fresh(), so a config file copied in one test does not reach the others.
 */
package com.adventnet.servicedesk.tools;

import com.calvodex.servicedesk.tools.TestInstallation;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionUtilTest {

    @Test
    void readsServerDatabaseAndTablesOfTheFirstStart() throws Exception {
        TestInstallation.fresh();
        assertEquals("postgres", ConnectionUtil.getActiveDBServer());
        assertEquals(TestInstallation.database(), ConnectionUtil.getDataBase());
        List tables = ConnectionUtil.getTbLstFrTDetails();
        // The list's order is asserted only for its head: Module must come first, while the other
        // tables are checked just for presence.
        assertEquals("Module", tables.get(0));
        assertTrue(tables.contains("TableDetails") && tables.contains("GlobalConfig") && tables.contains("RequestForm_301"), tables.toString());
        try (Connection con = ConnectionUtil.getConnection("postgres")) {
            assertEquals(TestInstallation.database(), con.getCatalog());
        }
    }

    @Test
    void shutDownClosesTheConnectionsLeftOpen() throws Exception {
        TestInstallation.fresh();
        Connection con = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
        // The connection taken above is never closed by the test itself, so only shutDownDB, run
        // with this flag on, can have closed it.
        ConnectionUtil.stopDBServer = true;
        ConnectionUtil.shutDownDB();
        assertTrue(con.isClosed());
    }

    @Test
    void sqlServerParamsGiveMssqlAndTheDatabaseName() throws Exception {
        Path conf = TestInstallation.fresh().resolve("conf");
        // Replacing database_params.conf with the SQL Server variant switches both answers; the
        // name must come without any ';'-separated URL properties after it.
        Files.copy(conf.resolve("database_params.conf_mssql"), conf.resolve("database_params.conf"), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("mssql", ConnectionUtil.getActiveDBServer());
        assertEquals("servicedesk", ConnectionUtil.getDataBase());
        assertFalse(ConnectionUtil.getDataBase().contains(";"));
    }
}
