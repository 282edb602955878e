/*
 * Exercises the database migration tools against a sample installation on a local PostgreSQL
 * server: the console wizard path for a test-setup migration, the file archive a server migration
 * leaves, the rewriting of db_migration.conf, form validation, connection URL parsing and a sanity
 * handler's diff filter. install() builds the installation once, and every test shares it along
 * with the static flags on CreateDestDb, CreateDestDbGUI and BackUp. Tests that rewrite conf files
 * put the original text back in finally blocks, and migratesATestSetup first writes stockConf so
 * it does not depend on test order. Results from the destination (DEST) and from the source
 * (TestInstallation.db()) are compared as strings built by one() and all().
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.DBMigration;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The database migration of CreateDestDb / CreateDestDbGUI and the rules it rests on. */
class MigrationTest {

    /**
     * Read once at class load; the system property sdp.test.destdb overrides the default name, and
     * the database is reached on the same host and port as the source.
     */
    private static final String DEST = System.getProperty("sdp.test.destdb", "servicedesk_dest");
    /**
     * Installation root made by fresh(); shared by all tests since it is set only in install().
     */
    private static Path root;
    /**
     * db_migration.conf as it stood before any test touched it, used to reset the file.
     */
    private static String stockConf;

    /**
     * Static and run once, so the source schema is dropped and rebuilt a single time for the whole
     * class.
     */
    @BeforeAll
    static void install() throws Exception {
        root = TestInstallation.fresh();
        stockConf = read("db_migration.conf");
    }

    /** The console wizard's steps for a data migration to a test setup (answers D and N). */
    @Test
    void migratesATestSetup() throws Exception {
        // The destination schema is emptied so the migration starts from nothing; pgcrypto is
        // added because the checks below call pgp_sym_decrypt.
        try (Connection con = dest(); Statement stmt = con.createStatement()) {
            stmt.execute("DROP SCHEMA public CASCADE");
            stmt.execute("CREATE SCHEMA public");
            stmt.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
        write("db_migration.conf", stockConf);
        CreateDestDb.isConsole = true;
        // saveDetails reports a failure through its returned text rather than by throwing, so the
        // message is checked, and passed as the assert message so it shows on failure.
        String message = CreateDestDb.saveDetails("postgres", "localhost", "55432", "sdpadmin", "sdpadmin", DEST);
        assertFalse(message.contains("Database server not configured"), message);
        CreateDestDb.storeDestDb("postgres");
        // The wizard reads its answers from System.in; the real stream is put back in finally even
        // if checkProductionSetup throws.
        InputStream in = System.in;
        try {
            System.setIn(new ByteArrayInputStream("D\nN\n".getBytes(StandardCharsets.UTF_8)));
            new CreateDestDb().checkProductionSetup();
        } finally {
            System.setIn(in);
        }
        // These answers must leave both flags false, and updateConfFile below writes the
        // test-setup form of the conf only while isProduction is false.
        assertFalse(CreateDestDbGUI.isProduction);
        assertFalse(CreateDestDbGUI.isServerMigration);
        // Same order as the wizard: check the source, check the destination collation, then
        // rewrite the conf that decides which tables and rows migrate, before DBMigration runs.
        CreateDestDbGUI.checkSource();
        CreateDestDb.checkCollationDest("localhost", "55432", "sdpadmin", "sdpadmin", DEST);
        CreateDestDbGUI.updateConfFile();

        // What CreateDestDbGUI.migrateDb hands to the server's start, without its JVM exit.
        assertEquals(0, DBMigration.migrate("postgres", root + File.separator + "conf" + File.separator + "DestDb.conf"));

        // The destination reads false while the source, checked below, still reads true, so the
        // flag is not copied as is.
        try (Connection con = dest(); Statement stmt = con.createStatement()) {
            assertEquals("false", one(stmt, "SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ISPRODUCTION'"));
            // 101 and 102 are used by the mail servers; the secret moves as the same encrypted bytes.
            assertEquals("[103]", all(stmt, "SELECT CREDENTIALID FROM OauthCredential"));
            assertEquals("directory-secret", one(stmt, "SELECT pgp_sym_decrypt(CLIENT_SECRET, 'sdp-ectag-stand-in') FROM OauthCredential"));
            // No mail server rows arrive because the test-setup conf lists these tables under
            // migrate.table.ignore.data.
            assertEquals("[]", all(stmt, "SELECT SERVERID FROM IncomingMailServer UNION ALL SELECT SERVERID FROM OutgoingEWSServer"));
            // Concatenating title, creation time and overdue flag gives one string per row, so
            // both work orders are checked in a single ordered comparison.
            assertEquals("[Printer on floor 2 does not print|2026-11-02 09:15:00|false, New laptop for a new hire|2026-11-03 14:40:00|true]",
                    all(stmt, "SELECT TITLE || '|' || CREATEDTIME || '|' || ISOVERDUE FROM WorkOrder ORDER BY WORKORDERID"));
            assertEquals("Laptop model: 14 inch", one(stmt, "SELECT FIELD_VALUE FROM RequestForm_301"));
            try (Connection src = TestInstallation.db(); Statement s = src.createStatement()) {
                // Table metadata must match row for row in TABLE_ID order, meaning the destination
                // got the same set of tables.
                assertEquals(all(s, "SELECT TABLE_NAME FROM TableDetails ORDER BY TABLE_ID"), all(stmt, "SELECT TABLE_NAME FROM TableDetails ORDER BY TABLE_ID"));
                assertEquals("true", one(s, "SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ISPRODUCTION'"));
                // Every source schedule except mailfetchingschedule arrives with its id unchanged;
                // ORDER BY 1 on both sides makes the lists comparable.
                assertEquals(all(s, "SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME <> 'mailfetchingschedule' ORDER BY 1"),
                        all(stmt, "SELECT SCHEDULE_ID FROM Schedule ORDER BY 1"));
            }
        }
    }

    /** A server migration (S) leaves the files for the destination server in dbMigrationFileBackup. */
    @Test
    void serverMigrationBacksUpTheFiles() throws Exception {
        // The flag is static and read during postInvoke, so it is set only around the call and
        // cleared in finally so the assertFalse in migratesATestSetup is not affected.
        CreateDestDbGUI.isServerMigration = true;
        try {
            new MigrationPrePostHandler().postInvoke();
        } finally {
            CreateDestDbGUI.isServerMigration = false;
        }
        assertFalse(BackUp.isdbMigration);
        File[] files = root.resolve("dbMigrationFileBackup").toFile().listFiles();
        // files[0] is used below, so exactly one archive is required; if the folder were missing,
        // listFiles would return null and this line would throw.
        assertEquals(1, files.length);
        Path out = Files.createTempDirectory("sdp-migration-files");
        // unZip returns 0 on success; the archive opens with BackUp's default backup password.
        assertEquals(0, SevenZipUtils.unZip(files[0], out.toFile(), null, null, BackUp.getInstance().getDefaultBackupPassword()));
        // The archive holds the build number in dbMigrationFileBackup.txt and its own file name in
        // FileList.txt, whose trailing newline is trimmed.
        assertEquals(SDDataManager.getInstance().getBuildNumber(), new String(Files.readAllBytes(out.resolve("dbMigrationFileBackup.txt")), StandardCharsets.UTF_8));
        assertEquals(files[0].getName(), new String(Files.readAllBytes(out.resolve("FileList.txt")), StandardCharsets.UTF_8).trim());
        // The two server.xml copies are decrypted differently, the installed one with the default
        // key and the archived one with MLITE_ENCRYPT_DECRYPT, yet both must give the same plain
        // keystore password.
        assertEquals(CryptoUtil.decrypt(keystorePass(root.resolve("conf/server.xml"))),
                CryptoUtil.decrypt(keystorePass(out.resolve("conf/server.xml")), "MLITE_ENCRYPT_DECRYPT"));
    }

    /**
     * For a test setup, updateConfFile trims the first line, uncomments handler1.row adding
     * GlobalConfig and OauthCredential, and extends the ignore list with the mail tables; for
     * production it comments both lines out again and uncomments sanity.test.module instead.
     */
    @Test
    void updateConfFileForProductionAndTest() throws Exception {
        try {
            write("db_migration.conf", "  handler1=H\n#handler1.row=Schedule\nmigrate.table.ignore.data=A,IncomingMailServer\n#sanity.test.module=Helpdesk\n");
            CreateDestDbGUI.isProduction = false;
            CreateDestDbGUI.updateConfFile();
            assertEquals("handler1=H\nhandler1.row=Schedule,GlobalConfig,OauthCredential\n"
                    + "migrate.table.ignore.data=A,IncomingMailServer,OutgoingMailServer,OutgoingEWSServer,IncomingEWSServer,IncomingMailAliases,OutgoingMailAliases,SMTPAuthLoginInfo\n"
                    + "#sanity.test.module=Helpdesk\n", read("db_migration.conf"));
            CreateDestDbGUI.isProduction = true;
            CreateDestDbGUI.updateConfFile();
            assertTrue(read("db_migration.conf").startsWith("handler1=H\n#handler1.row=Schedule,GlobalConfig,OauthCredential\n#migrate.table.ignore.data=A,"));
            assertTrue(read("db_migration.conf").endsWith("\nsanity.test.module=Helpdesk\n"));
            // The rewrite must leave no conf/db_migration1.conf behind.
            assertFalse(new File(root.toFile(), "conf/db_migration1.conf").exists());
        } finally {
            // The flag and the file are reset whatever the asserts do, since migratesATestSetup
            // reads both.
            CreateDestDbGUI.isProduction = false;
            write("db_migration.conf", stockConf);
        }
    }

    /** A form that passes returns true; one that fails shows its error, which headless can't. */
    @Test
    void checkConfiguration() {
        // Accepted forms: a dotted host name with a digits-only port, and an IP address with empty
        // user and password when the last argument is true.
        assertTrue(CreateDestDbGUI.checkConfiguration("db-host.example", "55432", "sd_dest_2", "sdpadmin", "x", false));
        assertTrue(CreateDestDbGUI.checkConfiguration("10.1.2.3", "1433", "sd", "", "", true));
        // Each rejected form differs from an accepted one in one field: empty user with a
        // password, a hyphen in the database name, an underscore in the host, a letter in the
        // port.
        assertThrows(HeadlessException.class, () -> CreateDestDbGUI.checkConfiguration("localhost", "55432", "sd", "", "x", false));
        assertThrows(HeadlessException.class, () -> CreateDestDbGUI.checkConfiguration("localhost", "55432", "sd-dest", "u", "x", false));
        assertThrows(HeadlessException.class, () -> CreateDestDbGUI.checkConfiguration("local_host", "55432", "sd", "u", "x", false));
        assertThrows(HeadlessException.class, () -> CreateDestDbGUI.checkConfiguration("localhost", "5543a", "sd", "u", "x", false));
    }

    /**
     * getDBDetails must drop query parameters from a PostgreSQL URL and read host, port and
     * database from an SQL Server URL in its semicolon form.
     */
    @Test
    void getDBDetailsParsesTheUrls() throws Exception {
        String params = read("database_params.conf");
        try {
            // (?m) makes ^ and $ match per line, so only the url= line gets the parameters
            // appended; DATABASE must still come out as the bare name.
            write("database_params.conf", params.replaceAll("(?m)^url=(.*)$", "url=$1?charSet=UTF-8&loginTimeout=5"));
            HashMap pg = CreateDestDb.getDBDetails("postgres", true);
            assertEquals("localhost|55432|" + TestInstallation.database() + "|sdpadmin|sdpadmin|false",
                    pg.get("HOST") + "|" + pg.get("PORT") + "|" + pg.get("DATABASE") + "|" + pg.get("USER") + "|" + pg.get("PASSWORD") + "|" + pg.get("windowsAuth"));
        } finally {
            write("database_params.conf", params);
        }
        String mssql = read("database_params.conf_mssql");
        try {
            // integratedSecurity=true in the URL must come back as windowsAuth true, along with a
            // non-empty masterKey.
            write("database_params.conf_mssql", mssql.replaceAll("(?m)^url=.*$", "url=jdbc:sqlserver://db2.example:1444;databaseName=sdp_db;integratedSecurity=true"));
            HashMap ms = CreateDestDb.getDBDetails("mssql", true);
            assertEquals("db2.example|1444|sdp_db|true", ms.get("HOST") + "|" + ms.get("PORT") + "|" + ms.get("DATABASE") + "|" + ms.get("windowsAuth"));
            assertFalse(((String) ms.get("masterKey")).isEmpty());
        } finally {
            write("database_params.conf_mssql", mssql);
        }
    }

    /**
     * Port 1 has no server, so isDBServerRunning returns advice text instead of throwing, and
     * saveDetails returns the not-configured message.
     */
    @Test
    void unreachableServerIsReportedAndNotSaved() throws Exception {
        String running = CreateDestDb.isDBServerRunning("postgres", "localhost", "1", DEST, "sdpadmin", "sdpadmin", false);
        assertTrue(running.startsWith("Please verify the following"), running);
        assertTrue(CreateDestDb.saveDetails("postgres", "localhost", "1", "sdpadmin", "sdpadmin", DEST).contains("Database server not configured"));
    }

    @Test
    void sanityHandlerIgnoresItsTablesOnly() {
        // Table names are matched case-sensitively: Task_Input is ignorable but task_input is not,
        // and a WorkOrder difference of 2 against 1 rows is not.
        AESanityHandler handler = new AESanityHandler();
        JSONObject diff = new JSONObject().put("source", 2).put("destination", 1);
        assertTrue(handler.isDiffIgnorable("Task_Input", diff));
        assertTrue(handler.isDiffIgnorable("FOSNodeDetails", diff));
        assertFalse(handler.isDiffIgnorable("task_input", diff));
        assertFalse(handler.isDiffIgnorable("WorkOrder", diff));
    }

    private static String keystorePass(Path serverXml) throws Exception {
        // Returns the value of the first keystorePass attribute and fails the test if there is
        // none.
        Matcher m = Pattern.compile("keystorePass=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }

    private static Connection dest() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:55432/" + DEST, "sdpadmin", "sdpadmin");
    }

    /**
     * Returns only the first row's first column and fails with the SQL as message when the result
     * is empty; further rows are ignored.
     */
    private static String one(Statement stmt, String sql) throws Exception {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            assertTrue(rs.next(), sql);
            return rs.getString(1);
        }
    }

    /**
     * Renders the first column of every row with List.toString, for example [103] for one row or
     * [] for none, so results compare as plain strings.
     */
    private static String all(Statement stmt, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values.toString();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(root.resolve("conf").resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Files.write with no options creates or truncates, so the whole file is replaced.
     */
    private static void write(String name, String text) throws Exception {
        Files.write(root.resolve("conf").resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
