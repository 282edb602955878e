// Stand-in for the help-desk server's framework: the database backup (PostgreSQL COPY, 7z archive).
package com.adventnet.mfw;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;

/**
 * Backs up the database into folder/file: each table listed in TableDetails is copied out
 * (COPY ... TO STDOUT) into an entry TABLE.copy of a 7z archive encrypted with the password, with
 * backup_info.xml written beside it; then the configured BackupRestoreSanityChecker runs.
 */
public class BackupDB {

    private static final Logger LOGGER = Logger.getLogger(BackupDB.class.getName());

    /** The entry suffix of a table's rows in the archive. */
    static final String DUMP_SUFFIX = ".copy";

    /** Whether progress is printed on the console. */
    public static boolean SHOW_STATUS = false;

    public BackupResult backupDB(String backupFolder, String backupFile, String password) throws BackupRestoreException {
        File folder = new File(backupFolder);
        File dumpDir = new File(folder, "DBBackup");
        int tableCount = 0;
        String database;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            database = conn.getCatalog();
            List<String> tables = new ArrayList<>();
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM TableDetails")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            FileUtils.deleteDir(dumpDir);
            Files.createDirectories(dumpDir.toPath());
            status("Backing up " + tables.size() + " tables of the database " + database);
            for (String table : tables) {
                try (OutputStream out = new FileOutputStream(new File(dumpDir, table + DUMP_SUFFIX))) {
                    conn.unwrap(PGConnection.class).getCopyAPI().copyOut("COPY " + table + " TO STDOUT", out);
                }
                tableCount++;
            }
        } catch (Exception e) {
            FileUtils.deleteDir(dumpDir);
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_DUMPING, e);
        }
        try {
            writeBackupInfo(new File(folder, "backup_info.xml"), database, tableCount);
            status("Going to Zip ::: " + new File(folder, backupFile));
            StringBuilder output = new StringBuilder();
            List<String> args = new ArrayList<>(Arrays.asList("a", "-t7z", new File(folder, backupFile).getAbsolutePath(),
                    "-mhe=on", "-p" + password, "*"));
            int exit = SevenZipUtils.run(dumpDir, output, args);
            if (exit != 0) {
                throw new BackupRestoreException("7z exited with " + exit + ": " + SevenZipUtils.errorMessage(output.toString()));
            }
            status("Zip Completed ::: " + new File(folder, backupFile));
        } catch (Exception e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
        } finally {
            FileUtils.deleteDir(dumpDir);
        }

        BackupResult result = new BackupResult(folder.getPath(), backupFile);
        BackupRestoreSanityChecker checker = sanityChecker();
        if (checker != null && !checker.checkBackup(result)) {
            LOGGER.log(Level.SEVERE, "{0} failed the backup {1}", new Object[]{checker.getClass().getName(), backupFile});
            throw new BackupRestoreException(BackupErrors.SANITY_CHECK_FAILED);
        }
        return result;
    }

    /** The BackupRestoreSanityChecker persistence-configurations.xml names, or null when none is named. */
    static BackupRestoreSanityChecker sanityChecker() throws BackupRestoreException {
        try {
            String name = PersistenceInitializer.getConfigurationValue("BackupRestoreSanityChecker");
            if (name == null || name.trim().isEmpty()) {
                return null;
            }
            return (BackupRestoreSanityChecker) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BackupRestoreException(BackupErrors.SANITY_CHECK_FAILED, e);
        }
    }

    private void writeBackupInfo(File file, String database, int tableCount) throws Exception {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<backup-info>\n");
            element(out, "backup-date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            element(out, "database", database);
            element(out, "number-of-table", String.valueOf(tableCount));
            element(out, "db-server", "postgres");
            element(out, "build-number", SDDataManager.getInstance().getBuildNumber());
            element(out, "backup-type", "full");
            out.write("</backup-info>\n");
        }
    }

    private static void element(Writer out, String name, String value) throws Exception {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        out.write("  <" + name + ">" + text + "</" + name + ">\n");
    }

    static void status(String message) {
        LOGGER.info(message);
        if (SHOW_STATUS) {
            ConsoleOut.println(message);
        }
    }
}
