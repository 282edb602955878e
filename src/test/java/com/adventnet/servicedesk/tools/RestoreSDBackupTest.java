/*
 * Builds password-protected .data dumps with zip4j and restores them through RestoreSDBackup
 * against a fresh installation. Each dump holds .sql files of INSERT rows and a list of their MD5
 * sums. part1 dumps every installed table except those in OWN and adds the metadata files, part2
 * carries the rows of the test's own tables and a server.xml, and write zips either map. QuietUtil
 * supplies the dump password and turns the restore's exits into a thrown Stopped, so refused dumps
 * can be asserted without ending the JVM. Standard output is captured per test and read back by
 * assertPrinted.
 */
package com.adventnet.servicedesk.tools;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.servicedesk.tools.TestInstallation;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The legacy restore of a .data dump, built here with zip4j, through RestoreSDBackup.restoreDatabase. */
class RestoreSDBackupTest {

    /**
     * Encrypts every zip entry in add and is also what QuietUtil hands the restore, so the restore
     * can open the dumps.
     */
    private static final String PASSWORD = "dump-pass";
    /** Written by the test, not taken from the installation's database. */
    private static final List<String> OWN = List.of("workorder", "oauthcredential", "requestform_301", "workorder_fields");

    private Path root;
    private Path dumps;
    /**
     * Receives System.out during each test; restore() resets it so assertPrinted sees only the
     * latest restore's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The original System.out, put back in tearDown.
     */
    private PrintStream stdout;

    /** An exit of the restore, ended here instead of leaving the JVM. */
    static class Stopped extends Error {
    }

    /** The restore's util with the dump's password given and its exits stopped. */
    static class QuietUtil extends RestoreSDBackupUtil {
        /**
         * Gives the restore the same password that write() used to encrypt the entries.
         */
        @Override
        public String getBackupFilePassword() {
            return PASSWORD;
        }

        @Override
        protected void exitRestore() {
            // Thrown in place of an exit; being an Error and not an Exception, it passes catch
            // (Exception) blocks on its way to assertThrows.
            throw new Stopped();
        }

        /**
         * Closes the restore's log stream, then stops with Stopped whenever the static error code
         * is anything but 0.
         */
        @Override
        public void closeStream() throws IOException {
            logout.close();
            if (RestoreSDBackup.getErrorCode() != 0) {
                throw new Stopped(); // a failed restore would System.exit(1) next
            }
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        root = TestInstallation.fresh();
        dumps = Files.createTempDirectory("sdp-dumps-");
        // The error code is static, so it is reset before each test and cannot carry a failure
        // from an earlier test into QuietUtil.closeStream.
        RestoreSDBackup.setErrorCode(-1, "");
        stdout = System.out;
        // Autoflush is on, so each println reaches the buffer at once and assertPrinted sees it.
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        // Only one test sets the ignore-tables property; clearing it keeps it from reaching the
        // next test.
        System.clearProperty("sdp.restore.error.ignoretables");
    }

    @Test
    void restoresTwoPartDumpIntoDatabase() throws Exception {
        try (Connection c = TestInstallation.db(); Statement st = c.createStatement()) {
            // Adds NOTE and UDF_CHAR2 to ColumnDetails and a self foreign key to FKDefinition
            // before part1 dumps those tables, so the dump's metadata describes columns and a key
            // the installation lacks.
            addColumnInDump(c, "RequestForm_301", "NOTE");
            addColumnInDump(c, "WorkOrder_Fields", "UDF_CHAR2");
            selfReference(c, "RequestForm_301");
            // Build 14300 passes the compatibility check here, unlike the 14200 dump in
            // refusedDumpsLoadNothing.
            Map<String, String> part1 = part1(c, 14300);
            // The two columns are removed from the metadata again after the dump, so only the dump
            // lists them; the restore must still load NOTE and UDF_CHAR2, as checked below.
            st.executeUpdate("DELETE FROM ColumnDetails WHERE COLUMN_NAME IN ('NOTE', 'UDF_CHAR2')");
            write("sdp_part_1.data", part1, null);
            write("sdp_part_2.data", part2(), null);
            // These rows are added after the dump, so the restore must remove them: WorkOrder ends
            // as 1,2,3 and RequestForm_301 holds only the dump's two rows.
            st.executeUpdate("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (9, 'after the backup')");
            st.executeUpdate("INSERT INTO RequestForm_301 (ID, WORKORDERID, FIELD_VALUE) VALUES (9, 1, 'after the backup')");
        }

        // Only part 1 is named; the restore looks for part 2 beside it, as the lone dump in
        // refusedDumpsLoadNothing shows by failing without one.
        restore("sdp_part_1.data");

        assertTrue(out.toString(UTF_8).contains("Tables are restored successfully"), out.toString(UTF_8));
        try (Connection c = TestInstallation.db()) {
            // Rows 1 and 2 come from WorkOrder.sql in part 1 and row 3 from the continuation
            // WorkOrder_1.sql in part 2, while row 9, added later, is gone.
            assertEquals("1,2,3", column(c, "SELECT WORKORDERID FROM WorkOrder ORDER BY 1"));
            // The CR and LF markers in the dumped title come back as a real CR LF, and the N''
            // literal with its doubled quote comes back as a plain string with one apostrophe.
            assertEquals("Printer's queue\r\ncleared", column(c, "SELECT TITLE FROM WorkOrder WHERE WORKORDERID = 1"));
            assertEquals("a\tb\r\nc", new QuietUtil().replaceCRTF("a\\tb\\r\\nc")); // the SQL Server dump's escapes
            // NOTE values were loaded even though the installation's own ColumnDetails no longer
            // listed the column.
            assertEquals("1:dock,2:desk phone", column(c, "SELECT ID || ':' || NOTE FROM RequestForm_301 ORDER BY 1"));
            assertEquals("Floor 3/B", column(c, "SELECT UDF_CHAR1 || '/' || UDF_CHAR2 FROM WorkOrder_Fields"));
            // The pgp_sym_decrypt key is the ECTag value of persistence-configurations.xml, itself
            // decrypted with CryptoUtil.
            String key = CryptoUtil.decrypt((String) new ConfigurationParser(root + "/conf/Persistence/persistence-configurations.xml")
                    .getConfigurationValues().get("ECTag"));
            // The client secrets are read back through pgp_sym_decrypt, so this passes only if the
            // restore stored them encrypted with that key.
            try (PreparedStatement ps = c.prepareStatement("SELECT CREDENTIALID || ':' || pgp_sym_decrypt(CLIENT_SECRET, ?) FROM OauthCredential")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("103:it's new", rs.getString(1)); // 101 went with its mail server (test setup)
                    assertFalse(rs.next());
                }
            }
            assertEquals("false", column(c, "SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ISPRODUCTION'"));
            // The MSSQLDB category is excluded, so exactly the other categories' two rows must
            // read false.
            assertEquals("false,false", column(c, "SELECT PARAMVALUE FROM ReportModuleConfiguration WHERE PARAMETER IN ('FUNCTIONS', 'Use_ROUser') AND CATEGORY <> 'MSSQLDB'"));
            assertEquals("Disabled", column(c, "SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));
            assertEquals("", column(c, "SELECT HOSTNAME FROM FOSNodeDetails"));
        }
        // The dump's server.xml held a plain keystore password; after the restore the file holds a
        // value that CryptoUtil decrypts back to it.
        String serverXml = Files.readString(root.resolve("conf/server.xml"));
        String pass = serverXml.replaceAll("(?s).*keystorePass=\"([^\"]*)\".*", "$1");
        assertEquals("plain-keystore-pass", CryptoUtil.decrypt(pass));
        // No extracted .sql, .data.txt or backup_info.xml may remain in the installation root, and
        // the restore status file must be gone too.
        String[] left = root.toFile().list((d, n) -> n.endsWith(".sql") || n.endsWith(".data.txt") || n.equals("backup_info.xml"));
        assertEquals(0, left.length);
        assertFalse(new File(root.toFile(), "conf/restoreStatus.xml").exists());
    }

    @Test
    void refusedDumpsLoadNothing() throws Exception {
        try (Connection c = TestInstallation.db(); Statement st = c.createStatement()) {
            // bad has a wrong MD5 recorded for WorkOrder_1.sql, old is built 14200, new is built
            // 14300 but the installation later claims NEW_BUILD_NO 14200, and lone has no part 2.
            write("bad_part_1.data", part1(c, 14300), null);
            write("bad_part_2.data", part2(), "WorkOrder_1.sql");
            write("old_part_1.data", part1(c, 14200), null);
            write("new_part_1.data", part1(c, 14300), null);
            write("lone_part_1.data", part1(c, 14300), null);
            // old and new reuse the bad part 2, yet the message asserted for each is the build
            // check's.
            Files.copy(dumps.resolve("bad_part_2.data"), dumps.resolve("old_part_2.data"));
            Files.copy(dumps.resolve("bad_part_2.data"), dumps.resolve("new_part_2.data"));
            // Row 9 exists only in the installation, so finding 1,2,9 afterwards shows that no
            // refused dump deleted or loaded WorkOrder rows.
            st.executeUpdate("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (9, 'after the backup')");

            assertThrows(Stopped.class, () -> restore("bad_part_1.data"));
            assertPrinted("Data may be Corrupted: WorkOrder_1.sql");
            assertThrows(Stopped.class, () -> restore("old_part_1.data"));
            assertPrinted("Backup build number not compatible with existing build");
            // With this row present, the same 14300 dump that restores in
            // restoresTwoPartDumpIntoDatabase is refused.
            st.executeUpdate("INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (99, 'BUILD', 'NEW_BUILD_NO', '14200')");
            assertThrows(Stopped.class, () -> restore("new_part_1.data"));
            assertPrinted("Backup build number not compatible with existing build");
            assertThrows(Stopped.class, () -> restore("lone_part_1.data"));
            assertPrinted("lone_part_2.data not found. Restoration cancelled.");
            assertEquals("1,2,9", column(c, "SELECT WORKORDERID FROM WorkOrder ORDER BY 1"));
            // None of the four attempts leaves an extracted .sql file in the root.
            assertEquals(0, root.toFile().list((d, n) -> n.endsWith(".sql")).length);
        }
    }

    @Test
    void loadsContinuationFilesAndReplaysIgnoredTables() throws Exception {
        // Drives restoreTableData directly on a connection of its own, with no dump and no
        // restoreDatabase.
        RestoreSDBackup restore = new RestoreSDBackup(new QuietUtil());
        restore.con = ConnectionUtil.getConnection("postgres");
        // WorkOrder is emptied first so the loaded rows are the only ones.
        restore.deleteTableData("postgres", List.of("WorkOrder"));
        String head = "INSERT INTO WorkOrder (workorderid,title) VALUES\n";
        Files.writeString(root.resolve("WorkOrder.sql"), head + "(1,'a')\n(2,'b')\n");
        Files.writeString(root.resolve("WorkOrder_1.sql"), head + "(3,'c')\n");
        // The lowercase continuation name is still loaded, but WorkOrder_4.sql, after the missing
        // _3, is not: the result 1,2,3,4 without 6 shows loading stops at the first gap.
        Files.writeString(root.resolve("workorder_2.sql"), head + "(4,'d')\n");
        Files.writeString(root.resolve("WorkOrder_4.sql"), head + "(6,'after a gap')\n");
        restore.restoreTableData("postgres", new ArrayList<>(List.of("WorkOrder")), null);
        try (Connection c = TestInstallation.db()) {
            assertEquals("1,2,3,4", column(c, "SELECT WORKORDERID FROM WorkOrder ORDER BY 1"));

            restore.deleteTableData("postgres", List.of("WorkOrder"));
            // The duplicate key 1 makes the load fail: restoreTableData throws and no row of the
            // file is kept, not even 1 or 2.
            Files.writeString(root.resolve("WorkOrder.sql"), head + "(1,'a')\n(1,'twice')\n(2,'b')\n");
            Files.delete(root.resolve("WorkOrder_1.sql"));
            Files.delete(root.resolve("workorder_2.sql"));
            assertThrows(Exception.class, () -> restore.restoreTableData("postgres", new ArrayList<>(List.of("WorkOrder")), null));
            assertEquals("", column(c, "SELECT WORKORDERID FROM WorkOrder"));

            // With WorkOrder named in the ignore-tables property, the same file now loads: rows 1
            // and 2 are kept and the duplicate (1,'twice') is dropped.
            System.setProperty("sdp.restore.error.ignoretables", "SDUser,WorkOrder");
            // The connection is replaced before the retry because the earlier one went through the
            // failed load.
            restore.con = ConnectionUtil.getConnection("postgres");
            restore.restoreTableData("postgres", new ArrayList<>(List.of("WorkOrder")), null);
            assertEquals("1:a,2:b", column(c, "SELECT WORKORDERID || ':' || TITLE FROM WorkOrder ORDER BY 1"));
        }
    }

    @Test
    void superUserKeyIsAppendedOnItsOwnLine() throws Exception {
        try (Connection c = TestInstallation.db(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM DBCredentialsAudit");
        }
        RestoreSDBackup restore = new RestoreSDBackup(new QuietUtil());
        // Called twice, then database_params.conf must still parse: had the key not been put on
        // its own line, it would join the line before it and maxsize would no longer read 20.
        // superuser_pass must also be a value that CryptoUtil can decrypt.
        restore.populateSuperUser();
        restore.populateSuperUser();
        Properties params = new Properties();
        params.load(new StringReader(Files.readString(root.resolve("conf/database_params.conf"))));
        assertEquals("20", params.getProperty("maxsize"));
        CryptoUtil.decrypt(params.getProperty("superuser_pass"));
    }

    private void restore(String part) throws Exception {
        out.reset();
        try {
            // "T" is passed as given; the dump path points at the part 1 file in the temporary
            // dumps folder.
            new RestoreSDBackup(new QuietUtil()).restoreDatabase(dumps.resolve(part).toString(), "T");
        } finally {
            // Runs after both success and Stopped, so the connections the restore opened are
            // closed before the next restore.
            ConnectionUtil.shutDownDB();
        }
    }

    private void assertPrinted(String text) {
        assertTrue(out.toString(UTF_8).contains(text), out.toString(UTF_8));
    }

    /** The metadata files and a dump of every table of the database but the test's own, the first WorkOrder rows. */
    private Map<String, String> part1(Connection c, int build) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // write() replaces PREFIX with the name before _part_, so for sdp_part_1.data this lists
        // sdp_part_1.data and sdp_part_2.data.
        files.put("filelist.txt", "PREFIX_part_1.data\nPREFIX_part_2.data\n");
        // Only build-number varies, taken from the build argument; the other fields are fixed.
        files.put("backup_info.xml", "<backup-info><backup-date>2026-12-01</backup-date><database>servicedesk</database>"
                + "<number-of-table>40</number-of-table><db-server>postgres</db-server><build-number>" + build
                + "</build-number><backupid>1764</backupid><backup-type>full</backup-type></backup-info>");
        // Dumps the live rows of every table the installation lists, so the restore puts back the
        // installation's own data alongside the test's rows.
        for (Object table : ConnectionUtil.getTbLstFrTDetails()) {
            if (!OWN.contains(table.toString().toLowerCase())) {
                files.put(table + ".sql", dump(c, table.toString()));
            }
        }
        // WorkOrder is in OWN, so this is its only entry in part 1; row 1's title combines an N''
        // literal, a doubled quote and CR and LF markers.
        files.put("WorkOrder.sql", "INSERT INTO WorkOrder (workorderid,title,requesterid,isoverdue) VALUES\n"
                + "(1, N'Printer''s queue__#CRLF13#____#CRLF10#__cleared', 2, false)\n(2,'New laptop',2,true)\n");
        return files;
    }

    private Map<String, String> part2() throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // Continues WorkOrder in part 2; refusedDumpsLoadNothing gives this file the wrong
        // checksum.
        files.put("WorkOrder_1.sql", "INSERT INTO WorkOrder (workorderid,title) VALUES\n(3,'Desk phone')\n");
        files.put("OauthCredential.sql", "INSERT INTO OauthCredential (credentialid,client_id,client_secret) VALUES\n"
                + "(101,'incoming-client',S'CHAR@N'old'S'CHAR@N)\n(103,'directory-client',S'CHAR@N'it''s new'S'CHAR@N)\n");
        files.put("RequestForm_301.sql", "INSERT INTO RequestForm_301 (id,workorderid,field_value,note) VALUES\n"
                + "(1,2,'14 inch','dock')\n(2,3,'','desk phone')\n");
        files.put("WorkOrder_Fields.sql", "INSERT INTO WorkOrder_Fields (workorderid,udf_char1,udf_char2) VALUES\n(1,'Floor 3','B')\n");
        String serverXml = Files.readString(root.resolve("conf/server.xml"));
        // The copied server.xml has a plain keystorePass, so the restore can be seen writing it
        // back encrypted.
        files.put("conf/server.xml", serverXml.replaceAll("keystorePass=\"[^\"]*\"", "keystorePass=\"plain-keystore-pass\""));
        return files;
    }

    /** Writes dumps/name: the files and name.txt with each .sql or conf file's path and MD5 (a wrong one for badSum). */
    private void write(String name, Map<String, String> files, String badSum) throws Exception {
        // The prefix is the name up to _part_, e.g. bad_part_2.data gives bad.
        String prefix = name.substring(0, name.indexOf("_part_"));
        StringBuilder sums = new StringBuilder();
        try (ZipFile zip = new ZipFile(dumps.resolve(name).toFile(), PASSWORD.toCharArray())) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] bytes = file.getValue().replace("PREFIX", prefix).getBytes(UTF_8);
                add(zip, file.getKey(), bytes);
                // The MD5 covers the same bytes that went into the zip, after PREFIX replacement;
                // for badSum's entry the digest of one zero byte is recorded instead, so that file
                // cannot match.
                byte[] md5 = MessageDigest.getInstance("MD5").digest(file.getKey().equals(badSum) ? new byte[1] : bytes);
                // Lines alternate between entry path and lowercase hex MD5.
                sums.append(file.getKey()).append('\n').append(HexFormat.of().formatHex(md5)).append('\n');
            }
            // The sum list goes into the same archive as name.txt, e.g. sdp_part_1.data.txt, the
            // name the restore must delete after extraction.
            add(zip, name + ".txt", sums.toString().getBytes(UTF_8));
        }
    }

    private static void add(ZipFile zip, String entry, byte[] bytes) throws Exception {
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(entry);
        // Each entry is AES-encrypted with the password the ZipFile was opened with.
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        zip.addStream(new ByteArrayInputStream(bytes), params);
    }

    /** The table's rows in the dump's form: an INSERT header line, then one row a line. */
    private static String dump(Connection c, String table) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> cols = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // This dump form writes values through toString and has no form for BINARY, so
                // such a column fails the test with the table's name.
                assertFalse(md.getColumnType(i) == Types.BINARY, table);
                cols.add(md.getColumnName(i));
            }
            StringBuilder sb = new StringBuilder("INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES\n");
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= cols.size(); i++) {
                    Object v = rs.getObject(i);
                    // NULL stays bare, numbers and booleans stay unquoted, and anything else is
                    // quoted with ' doubled, e.g. it's becomes 'it''s'.
                    values.add(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString()
                            : "'" + v.toString().replace("'", "''") + "'");
                }
                sb.append('(').append(String.join(",", values)).append(")\n");
            }
            return sb.toString();
        }
    }

    /** A column the dump's metadata has and the installation's table lacks. */
    private static void addColumnInDump(Connection c, String table, String column) throws Exception {
        // The new COLUMN_ID is one above the highest; exactly one row must be inserted, so a table
        // missing from TableDetails fails the assertion.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE) "
                + "SELECT (SELECT MAX(COLUMN_ID) + 1 FROM ColumnDetails), TABLE_ID, ?, 'CHAR', 100 FROM TableDetails WHERE TABLE_NAME = ?")) {
            ps.setString(1, column);
            ps.setString(2, table);
            assertEquals(1, ps.executeUpdate());
        }
    }

    /** A foreign key of the dump's metadata from the table to itself. */
    private static void selfReference(Connection c, String table) throws Exception {
        // FK_ID is one above the highest, and MASTER_TABLE is the table's own name, so the key
        // points at itself.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO FKDefinition (FK_ID, TABLE_ID, MASTER_TABLE) "
                + "SELECT (SELECT MAX(FK_ID) + 1 FROM FKDefinition), TABLE_ID, TABLE_NAME FROM TableDetails WHERE TABLE_NAME = ?")) {
            ps.setString(1, table);
            assertEquals(1, ps.executeUpdate());
        }
    }

    /**
     * Joins the first column of every row with commas: no rows gives "", and a NULL value appears
     * as "null".
     */
    private static String column(Connection c, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return String.join(",", values);
    }
}
