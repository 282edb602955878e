/*
 * Hooks run around a database migration. preInvoke replaces the shared static oauthCredentialList
 * and, except in a production setup, fills it with the OAuth credential ids that the five mail
 * server tables point to. postInvoke acts only for a server migration: it turns on
 * BackUp.isdbMigration, writes backup_info.xml into <root>/dbMigrationFileBackup and runs
 * BackupUtil.doFileBackup into a timestamped .ezip there, then turns the flag off again.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs around the database migration (prepost.handler in db_migration.conf). Before the move it
 * lists, for a test setup, the OAuth credentials the mail servers use, so that
 * AEDbmigrationHandler drops them. After a server migration it backs up the files into
 * <root>/dbMigrationFileBackup, to be extracted on the destination server.
 */
public class MigrationPrePostHandler implements DBMigrationPrePostHandler {

    private static final Logger LOGGER = Logger.getLogger(MigrationPrePostHandler.class.getName());

    public static ArrayList<Long> oauthCredentialList = new ArrayList<Long>();

    public void preInvoke() throws Exception {
        // A fresh list on each call, so ids from an earlier run never carry over, and a production
        // setup ends with an empty list.
        oauthCredentialList = new ArrayList<Long>();
        if (CreateDestDbGUI.isProduction) {
            return;
        }
        // Try-with-resources closes the connection; ConnectionUtil also records it, and its next
        // getConnection or shutDownDB drops it.
        try (Connection conn = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT incjava.oauthcredentialid from incomingmailserver incjava where incjava.oauthcredentialid is not null union select incews.oauthcredentialid from incomingewsserver incews where incews.oauthcredentialid is not null union select outjava.oauthcredentialid from outgoingmailserver outjava where outjava.oauthcredentialid is not null UNION select outews.oauthcredentialid from outgoingewsserver outews where outews.oauthcredentialid is not null union select graph.oauthcredentialid from graphmailserver graph where graph.oauthcredentialid is not null")) {
            while (rs.next()) {
                // The WHERE clauses exclude nulls, so getLong never yields 0 for a missing id, and
                // UNION keeps an id shared by several servers only once.
                oauthCredentialList.add(rs.getLong("oauthcredentialid"));
            }
        }
        LOGGER.log(Level.INFO, "OAuth credentials of the mail servers: {0}", oauthCredentialList);
    }

    public void postInvoke() throws Exception {
        if (!CreateDestDbGUI.isServerMigration) {
            return;
        }
        // Set before the file backup so that BackUp.getPassword, with no password given in this
        // run, returns the framework's default backup password.
        BackUp.isdbMigration = true;
        String folder = SDDataManager.getInstance().getRootDir() + "dbMigrationFileBackup";
        BackUp.getInstance().checkAndCreateBackupDir(folder);
        String fileName = "dbMigrationFileBackup_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".ezip";
        ConsoleOut.println("Backing up the files for the server migration into " + folder);
        // The file backup adds the info file beside the archive into it (and then removes it).
        String info = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<backup-info>\n"
                + "  <backup-date>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</backup-date>\n"
                + "  <db-server>" + ConnectionUtil.getActiveDBServer() + "</db-server>\n"
                + "  <build-number>" + SDDataManager.getInstance().getBuildNumber() + "</build-number>\n"
                + "  <backup-type>dbmigration</backup-type>\n</backup-info>\n";
        // Written beside the archive before the backup starts; an info file left by an earlier run
        // is overwritten.
        Files.write(new File(folder, "backup_info.xml").toPath(), info.getBytes(StandardCharsets.UTF_8));
        try {
            // A false result becomes an exception that carries BackupUtil.errorMsg, so the
            // migration sees the failure.
            if (!BackupUtil.getInstance().doFileBackup(folder, fileName)) {
                throw new Exception("File backup for the server migration failed " + BackupUtil.errorMsg);
            }
        } finally {
            // Reset in finally, so later backups in the same JVM ask for a password again even
            // when doFileBackup threw.
            BackUp.isdbMigration = false;
        }
        ConsoleOut.println("Files backed up in " + folder + File.separator + fileName);
    }
}
