// Stand-in for the help-desk server's framework: the database restore of a BackupDB archive.
package com.adventnet.mfw;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;

/**
 * Restores a database backup written by BackupDB: the archive is extracted with the password,
 * then in one transaction each dumped table is emptied and loaded back (COPY ... FROM STDIN);
 * then the configured BackupRestoreSanityChecker runs. Observers receive each status message.
 */
public class RestoreDB extends java.util.Observable {

    private static final Logger LOGGER = Logger.getLogger(RestoreDB.class.getName());

    public RestoreResult restoreDB(String backupFile, String password) throws BackupRestoreException {
        File archive = new File(backupFile).getAbsoluteFile();
        File extractDir = new File(archive.getParentFile(), "DBRestore");
        try {
            FileUtils.deleteDir(extractDir);
            Files.createDirectories(extractDir.toPath());
            StringBuilder output = new StringBuilder();
            status("Extracting ::: " + archive);
            int exit = SevenZipUtils.run(null, output, Arrays.asList("x", "-y", archive.getPath(), "-o" + extractDir.getPath(),
                    "-p" + password, "*" + BackupDB.DUMP_SUFFIX));
            if (exit != 0) {
                throw new BackupRestoreException(SevenZipUtils.errorMessage(output.toString()));
            }
            File[] dumps = extractDir.listFiles((dir, name) -> name.endsWith(BackupDB.DUMP_SUFFIX));
            if (dumps == null || dumps.length == 0) {
                throw new BackupRestoreException("No table is backed up in " + archive);
            }
            Arrays.sort(dumps);
            status("Restoring " + dumps.length + " tables");
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                conn.setAutoCommit(false);
                try {
                    for (File dump : dumps) {
                        String table = dump.getName().substring(0, dump.getName().length() - BackupDB.DUMP_SUFFIX.length());
                        try (Statement stmt = conn.createStatement()) {
                            stmt.executeUpdate("DELETE FROM " + table);
                        }
                        try (InputStream in = new FileInputStream(dump)) {
                            conn.unwrap(PGConnection.class).getCopyAPI().copyIn("COPY " + table + " FROM STDIN", in);
                        }
                    }
                    conn.commit();
                } catch (Exception e) {
                    conn.rollback();
                    throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_LOADING, e);
                }
            }
        } catch (BackupRestoreException e) {
            throw e;
        } catch (Exception e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING, e);
        } finally {
            FileUtils.deleteDir(extractDir);
        }
        status("Database restored from " + archive);

        RestoreResult result = new RestoreResult(backupFile);
        BackupRestoreSanityChecker checker = BackupDB.sanityChecker();
        if (checker != null && !checker.checkRestore(result)) {
            LOGGER.log(Level.SEVERE, "{0} failed the restore of {1}", new Object[]{checker.getClass().getName(), backupFile});
            throw new BackupRestoreException(BackupErrors.SANITY_CHECK_FAILED);
        }
        return result;
    }

    private void status(String message) {
        BackupDB.status(message);
        setChanged();
        notifyObservers(message);
    }
}
