/*
 * Runs BackUp.main against a fresh installation, with the password piped through standard input,
 * and inspects the resulting archives with the 7z command line tool. Each backup makes one new
 * folder under backup/ with a _part_1.ezip of database copies and a _part_2.ezip of installation
 * files, both named after the folder. entries lists an archive with 7z l, returning null when the
 * password fails, and run drives 7z for extracting or creating archives. The scheduled case goes
 * through PostBackUpRestoreProcessor.checkBackup, which adds the files archive to a folder the
 * database backup has already filled.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.BackupResult;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The backup: BackUp.main end to end, then the rules the file backup rests on. */
class BackUpTest {

    private Path root;
    /**
     * Saved when the test instance is built, before any test replaces System.in; tearDown restores
     * it.
     */
    private final InputStream stdin = System.in;

    @BeforeEach
    void setUp() throws Exception {
        root = TestInstallation.fresh();
    }

    @AfterEach
    void tearDown() {
        System.setIn(stdin);
        // The flag is static, so it is reset for the next test.
        BackUp.isScheduledBackup = false;
    }

    @Test
    void backUpWritesBothArchivesOpenedOnlyByThePassword() throws Exception {
        byte[] serverXml = Files.readAllBytes(root.resolve("conf/server.xml"));
        // Read before the backup so the file can be checked byte for byte afterwards.
        File folder = backUp("s3cret pass");
        String name = folder.getName();

        List<String> db = entries(new File(folder, name + "_part_1.ezip"), "s3cret pass");
        assertTrue(db.containsAll(Arrays.asList("FileList.txt", "backup_info.xml", "GlobalConfig.copy", "TableDetails.copy")), db.toString());
        List<String> files = entries(new File(folder, name + "_part_2.ezip"), "s3cret pass");
        assertTrue(files.containsAll(Arrays.asList("FileList.txt", "backup_info.xml", "conf/server.xml_decrypt", "conf/server.keystore",
                "conf/product.conf", "conf/database_params.conf", "conf/ssl/LDAP_SERVER.cer", "fileAttachments.zip")), files.toString());
        // server.xml is stored only as server.xml_decrypt, never in its installed form.
        assertFalse(files.contains("conf/server.xml"), files.toString());
        // entries gives null for both archives with a wrong password, so neither can be listed
        // without the right one.
        assertNull(entries(new File(folder, name + "_part_1.ezip"), "wrong"));
        assertNull(entries(new File(folder, name + "_part_2.ezip"), "wrong"));

        Path out = Files.createTempDirectory("h2-extract");
        // Extracts part 2; -y answers 7z's prompts and the password follows -p with no space.
        assertEquals(0, run("x", "-y", "-ps3cret pass", "-o" + out, new File(folder, name + "_part_2.ezip").getPath()));
        // FileList.txt names both parts, part 1 first.
        assertEquals(Arrays.asList(name + "_part_1.ezip", name + "_part_2.ezip"), Files.readAllLines(out.resolve("FileList.txt")));
        String decrypted = new String(Files.readAllBytes(out.resolve("conf/server.xml_decrypt")), StandardCharsets.UTF_8);
        // The extracted copy holds the keystore password in plain text, the same value CryptoUtil
        // decrypts from the installation's server.xml.
        assertTrue(decrypted.contains("keystorePass=\"" + CryptoUtil.decrypt(keystorePass(new String(serverXml, StandardCharsets.UTF_8))) + "\""), decrypted);
        FileUtils.deleteDirectory(out.toFile());

        // The folder keeps only the two archives, and the installation keeps neither the temporary
        // backup_files.conf nor server.xml_decrypt.
        assertEquals(new TreeSet<>(Arrays.asList(name + "_part_1.ezip", name + "_part_2.ezip")), new TreeSet<>(Arrays.asList(folder.list())));
        assertArrayEquals(serverXml, Files.readAllBytes(root.resolve("conf/server.xml")));
        assertFalse(Files.exists(root.resolve("conf/backup_files.conf")));
        assertFalse(Files.exists(root.resolve("conf/server.xml_decrypt")));
    }

    @Test
    void secondBackUpTakesTheSameFiles() throws Exception {
        // Two runs must make two folders, and the file lists of their part 2 archives must match
        // even though the passwords differ.
        File first = backUp("pw1");
        File second = backUp("pw2");
        assertFalse(first.equals(second));
        List<String> firstFiles = entries(new File(first, first.getName() + "_part_2.ezip"), "pw1");
        List<String> secondFiles = entries(new File(second, second.getName() + "_part_2.ezip"), "pw2");
        assertTrue(firstFiles.contains("fileAttachments.zip"), firstFiles.toString());
        assertEquals(firstFiles, secondFiles);
    }

    @Test
    void emptyAttachmentFolderIsLeftOutOfTheBackup() throws Exception {
        // With fileAttachments emptied, fileAttachments.zip is skipped but the other files still
        // go in.
        FileUtils.cleanDirectory(root.resolve("fileAttachments").toFile());
        File folder = backUp("pw");
        List<String> files = entries(new File(folder, folder.getName() + "_part_2.ezip"), "pw");
        assertFalse(files.contains("fileAttachments.zip"), files.toString());
        assertTrue(files.contains("conf/server.keystore"), files.toString());
        // The installation's own list keeps it for the next backup.
        assertTrue(new String(Files.readAllBytes(root.resolve(BackUp.BACKUP_LIST)), StandardCharsets.UTF_8).contains("fileAttachments.zip"));
    }

    @Test
    void scheduledBackUpNamesItsFilesAfterTheFirstArchiveOfTheFolder() throws Exception {
        // In scheduled mode getPassword returns the stored scheduled password, which a fresh
        // installation must have.
        BackUp.isScheduledBackup = true;
        String stored = BackUp.getInstance().getPassword();
        assertNotNull(stored);
        // A restore stores it encrypted; the backup still uses the plain password.
        try (Connection con = TestInstallation.db();
                PreparedStatement ps = con.prepareStatement("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = ?")) {
            ps.setString(1, CryptoUtil.encrypt(stored));
            ps.setString(2, BackUp.SCHEDULED_PASSWORD_PARAMETER);
            // Exactly one GlobalConfig row must hold the parameter, so the stored value really was
            // replaced.
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals(stored, BackUp.getInstance().getPassword());
        Path folder = Files.createDirectories(root.resolve("backup/scheduled"));
        Path dump = Files.write(Files.createTempDirectory("h2-dump").resolve("rows.copy"), "1\n".getBytes(StandardCharsets.UTF_8));
        // Makes a 7z archive with encrypted headers as the database part, named nightly, which
        // differs from the name the BackupResult reports.
        assertEquals(0, run("a", "-t7z", "-mhe=on", "-p" + stored, folder.resolve("nightly_part_1.ezip").toString(), dump.toString()));
        // Left loose in the folder; afterwards it must be inside part 1, along with FileList.txt
        // and the dumped rows.
        Files.write(folder.resolve("backup_info.xml"), "<backup-info/>".getBytes(StandardCharsets.UTF_8));

        // checkBackup is told reported_part_1.ezip, yet the files archive is named
        // nightly_part_2.ezip after the part 1 already in the folder, and nothing else stays
        // beside them.
        assertTrue(new PostBackUpRestoreProcessor().checkBackup(new BackupResult(folder.toString(), "reported_part_1.ezip")));
        assertEquals(new TreeSet<>(Arrays.asList("nightly_part_1.ezip", "nightly_part_2.ezip")), new TreeSet<>(Arrays.asList(folder.toFile().list())));
        List<String> first = entries(folder.resolve("nightly_part_1.ezip").toFile(), stored);
        assertTrue(first.containsAll(Arrays.asList("rows.copy", "FileList.txt", "backup_info.xml")), first.toString());
        assertTrue(entries(folder.resolve("nightly_part_2.ezip").toFile(), stored).contains("conf/server.xml_decrypt"));

        // A folder without an archive keeps the reported name: the file backup takes the first part's.
        Path bare = Files.createDirectories(root.resolve("backup/bare"));
        Files.write(bare.resolve("backup_info.xml"), "<backup-info/>".getBytes(StandardCharsets.UTF_8));
        assertTrue(new PostBackUpRestoreProcessor().checkBackup(new BackupResult(bare.toString(), "reported_part_1.ezip")));
        // The lone archive written under the reported name opens with the same stored password.
        assertTrue(entries(bare.resolve("reported_part_1.ezip").toFile(), stored).contains("conf/server.xml_decrypt"));
    }

    /** Runs BackUp.main with the password typed on standard input; returns the new backup folder. */
    private File backUp(String password) throws Exception {
        // listFiles gives null when backup/ does not exist yet, so the earlier listing is
        // subtracted only when present.
        File[] before = root.resolve("backup").toFile().listFiles();
        System.setIn(new ByteArrayInputStream((password + "\n").getBytes(StandardCharsets.UTF_8)));
        BackUp.main(new String[0]);
        List<File> added = new ArrayList<>(Arrays.asList(root.resolve("backup").toFile().listFiles()));
        if (before != null) {
            // What remains is the folder this run created, and there must be exactly one.
            added.removeAll(Arrays.asList(before));
        }
        assertEquals(1, added.size(), added.toString());
        return added.get(0);
    }

    private static String keystorePass(String serverXml) {
        // Takes the first keystorePass attribute's value, up to the next double quote.
        int start = serverXml.indexOf("keystorePass=\"") + "keystorePass=\"".length();
        return serverXml.substring(start, serverXml.indexOf('"', start));
    }

    /** The archive's entry names as 7z lists them with the password, or null when 7z can't open it. */
    private static List<String> entries(File archive, String password) throws Exception {
        // -slt prints one "Path = " line per entry. Input comes from /dev/null so 7z hits end of
        // input instead of waiting at a prompt, and stderr is merged into the output that is read.
        Process p = new ProcessBuilder("7z", "l", "-slt", "-p" + password, archive.getPath()).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit, as with a wrong password, gives null.
        if (p.waitFor() != 0) {
            return null;
        }
        List<String> names = new ArrayList<>();
        // Lines before the first dashed line describe the archive itself and are skipped.
        String body = out.substring(out.indexOf("----------"));
        for (String line : body.split("\n")) {
            if (line.startsWith("Path = ")) {
                names.add(line.substring(7).trim());
            }
        }
        // Sorted in natural order, so comparisons do not depend on the order 7z prints.
        names.sort(null);
        return names;
    }

    private static int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("7z"));
        command.addAll(Arrays.asList(args));
        // Output is discarded; only the exit code counts, 0 meaning success.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        return p.waitFor();
    }
}
