/*
 * setUp takes a two-part encrypted backup of a fresh installation, then changes work orders,
 * deletes an attachment and every SSL certificate, so each test can see what Restore.main brings
 * back. Restore runs as from the console with answers piped through System.in: first the
 * production answer, Y or N, then the backup password. A test-setup restore must strip mail
 * servers and their schedules and credentials, a production restore must keep them, and a wrong
 * password or missing part must leave everything as it was. Each test gets its own installation
 * and backup, and tearDown puts stdin back.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The restore: a backup taken by BackUp, restored through Restore as RestoreDialog -c starts it. */
class RestoreTest {

    /**
     * The five mail tables counted after restore: zero rows each for a test setup, one each for
     * production.
     */
    private static final String[] MAIL_TABLES = {"IncomingMailServer", "IncomingEWSServer", "OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer"};

    /**
     * Captured when the instance is built, before setUp swaps System.in, so tearDown can restore
     * the real stream.
     */
    private final InputStream stdin = System.in;
    private Path root;
    private File part1;
    private File part2;
    /**
     * server.xml text before the backup, used to compare the keystore password after restore.
     */
    private String serverXml;
    private byte[] attachment;

    @BeforeEach
    void setUp() throws Exception {
        root = TestInstallation.fresh();
        serverXml = read(root.resolve("conf/server.xml"));
        Path attached = root.resolve("fileAttachments/Request/1/printer-error.txt");
        attachment = Files.readAllBytes(attached);
        // BackUp.main reads its password from stdin, and the restores must later answer with the
        // same "pw 1".
        System.setIn(input("pw 1"));
        BackUp.main(new String[0]);
        // The first entry of backup is taken as the folder BackUp just wrote; its parts are named
        // after it with _part_1.ezip and _part_2.ezip.
        File folder = root.resolve("backup").toFile().listFiles()[0];
        part1 = new File(folder, folder.getName() + "_part_1.ezip");
        part2 = new File(folder, folder.getName() + "_part_2.ezip");

        // Changed after the backup: the restore brings these back.
        update("UPDATE WorkOrder SET TITLE='changed' WHERE WORKORDERID=1", "DELETE FROM WorkOrder WHERE WORKORDERID=2",
                "DELETE FROM RequestForm_301");
        // Deleting the attachment and the certificates lets the tests check that files, not only
        // rows, come back.
        Files.delete(attached);
        // try-with-resources closes the directory stream; the cast turns it into an Iterable for
        // the for loop.
        try (Stream<Path> certs = Files.list(root.resolve("conf/ssl"))) {
            for (Path cert : (Iterable<Path>) certs::iterator) {
                Files.delete(cert);
            }
        }
    }

    @AfterEach
    void tearDown() {
        System.setIn(stdin);
    }

    @Test
    void consoleRestoreOfATestSetup() throws Exception {
        restore(part1, "N\npw 1\n");
        // Code 0 means success; the error string is passed as the assert message so a failure
        // shows it.
        assertEquals(0, Restore.getErrorCode(), Restore.getErrorString());
        assertEquals("Data restored successfully", Restore.getErrorString());

        assertEquals(Arrays.asList("Printer on floor 2 does not print", "New laptop for a new hire"), column("SELECT TITLE FROM WorkOrder ORDER BY WORKORDERID"));
        assertEquals(Arrays.asList("Laptop model: 14 inch"), column("SELECT FIELD_VALUE FROM RequestForm_301"));
        assertEquals(Arrays.asList("false"), column("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER='ISPRODUCTION'"));
        for (String table : MAIL_TABLES) {
            assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM " + table), table);
        }
        assertEquals(Arrays.asList("103"), column("SELECT CREDENTIALID FROM OauthCredential"));
        // No schedule whose name contains mailfetchingschedule may remain, while BackupSchedule
        // must still be there exactly once.
        assertEquals(Arrays.asList("0", "1"), column("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME LIKE '%mailfetchingschedule%'"
                + " UNION ALL SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME='BackupSchedule'"));
        // A test setup keeps only the LDAP certificate, both as a CustomTrustStore row and as the
        // only file in conf/ssl; production keeps three.
        assertEquals(Arrays.asList("LDAP_SERVER.cer"), column("SELECT FILE_NAME FROM CustomTrustStore"));
        assertArrayEquals(new String[]{"LDAP_SERVER.cer"}, root.resolve("conf/ssl").toFile().list());
        assertEquals(Arrays.asList("MSSQLDB=true", "POSTGRESQLDB=false"),
                column("SELECT CATEGORY || '=' || PARAMVALUE FROM ReportModuleConfiguration WHERE PARAMETER='FUNCTIONS' ORDER BY CATEGORY"));
        // HA mode reads Disabled after restore although assertUntouched shows it was Enabled, and
        // FOSNodeDetails is emptied.
        assertEquals(Arrays.asList("Disabled"), column("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY='HAMODE'"));
        assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM FOSNodeDetails"));
        // The stored backup password decrypts to sdpbackup123, not the "pw 1" this backup was
        // taken with.
        assertEquals("sdpbackup123", CryptoUtil.decrypt(column("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER='BACKUP_PASSWORD'").get(0)));

        String restoredXml = read(root.resolve("conf/server.xml"));
        assertEquals(CryptoUtil.decrypt(keystorePass(serverXml)), CryptoUtil.decrypt(keystorePass(restoredXml)));
        assertArrayEquals(attachment, Files.readAllBytes(root.resolve("fileAttachments/Request/1/printer-error.txt")));
        // Restore's work files (.zip, _decrypt, FileList.txt, backup_info.xml) must not remain in
        // the installation root or conf.
        for (File dir : new File[]{root.toFile(), root.resolve("conf").toFile()}) {
            for (String file : dir.list()) {
                assertFalse(file.endsWith(".zip") || file.endsWith("_decrypt") || file.equals("FileList.txt") || file.equals("backup_info.xml"), file);
            }
        }
    }

    @Test
    void partTwoFindsTheListAndProductionKeepsTheMailSettings() throws Exception {
        // Starting from part 2, Restore must find both parts through FileList.txt, and Y keeps the
        // production data.
        restore(part2, "Y\npw 1\n");
        assertEquals(0, Restore.getErrorCode(), Restore.getErrorString());
        // backupFiles is static and must list full paths in part order, part 1 first.
        assertArrayEquals(new String[]{part1.getPath(), part2.getPath()}, Restore.backupFiles);

        assertEquals(Arrays.asList("Printer on floor 2 does not print", "New laptop for a new hire"), column("SELECT TITLE FROM WorkOrder ORDER BY WORKORDERID"));
        assertEquals(Arrays.asList("true"), column("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER='ISPRODUCTION'"));
        for (String table : MAIL_TABLES) {
            assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM " + table), table);
        }
        // The credentials 101 and 102, used by the mail servers, stay beside 103, and schedule 1
        // is still mailfetchingschedule.
        assertEquals(Arrays.asList("101", "102", "103"), column("SELECT CREDENTIALID FROM OauthCredential ORDER BY CREDENTIALID"));
        assertEquals(Arrays.asList("mailfetchingschedule"), column("SELECT SCHEDULE_NAME FROM Schedule WHERE SCHEDULE_ID=1"));
        assertEquals(Arrays.asList("3"), column("SELECT COUNT(*) FROM CustomTrustStore"));
        assertEquals(3, root.resolve("conf/ssl").toFile().list().length);
        assertArrayEquals(attachment, Files.readAllBytes(root.resolve("fileAttachments/Request/1/printer-error.txt")));
    }

    @Test
    void refusedRestoresEmptyNothing() throws Exception {
        // A wrong password must give code 1 and a message mentioning the correct password.
        restore(part1, "N\nwrong\n");
        assertEquals(1, Restore.getErrorCode());
        assertTrue(Restore.getErrorString().contains("correct password"), Restore.getErrorString());
        assertUntouched();

        // A part named in FileList.txt that is not beside the chosen file.
        assertTrue(part2.renameTo(new File(part2.getParentFile(), "moved.ezip")));
        // With the right password but part 2 renamed, the restore stops with the missing path in a
        // not found message.
        restore(part1, "N\npw 1\n");
        assertEquals(1, Restore.getErrorCode());
        assertTrue(Restore.getErrorString().contains(part2.getPath() + " not found"), Restore.getErrorString());
        assertUntouched();
    }

    /**
     * Matches the state setUp leaves: one work order titled changed, production true, one incoming
     * mail server, HA enabled and the attachment still missing.
     */
    private void assertUntouched() throws Exception {
        assertEquals(Arrays.asList("changed"), column("SELECT TITLE FROM WorkOrder"));
        assertEquals(Arrays.asList("true"), column("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER='ISPRODUCTION'"));
        assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM IncomingMailServer"));
        assertEquals(Arrays.asList("Enabled"), column("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY='HAMODE'"));
        assertFalse(Files.exists(root.resolve("fileAttachments/Request/1/printer-error.txt")));
    }

    /** As RestoreDialog -c does, without its exit. */
    private static void restore(File file, String answers) throws Exception {
        System.setIn(input(answers));
        // fresh() sets the data manager to non-standalone, so standalone is switched on before
        // Restore.main gets the chosen file and C.
        SDDataManager.setStandAlone(true);
        Restore.main(new String[]{file.getPath(), "C"});
    }

    private static InputStream input(String text) {
        // A newline is appended so the last answer ends as a complete line.
        return new ByteArrayInputStream((text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String keystorePass(String xml) {
        // Takes the text between the first keystorePass=" and the next double quote.
        int start = xml.indexOf("keystorePass=\"") + "keystorePass=\"".length();
        return xml.substring(start, xml.indexOf('"', start));
    }

    private static void update(String... sql) throws Exception {
        // Runs the statements in order on one connection to the source database.
        try (Connection con = TestInstallation.db(); Statement stmt = con.createStatement()) {
            for (String s : sql) {
                stmt.executeUpdate(s);
            }
        }
    }

    private static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        // Opens a new connection for each query so the rows are read only after Restore has
        // returned, in the order the query gives.
        try (Connection con = TestInstallation.db(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
