package com.calvodex.servicedesk.tools;

import com.adventnet.client.util.web.ExceptionUtils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.tools.RestoreDialog;
import com.adventnet.servicedesk.tools.RestoreSDBackup;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

/**
 * Restores a backup taken by BackUp: the database from part 1 through the framework's RestoreDB,
 * whose sanity checker (PostBackUpRestoreProcessor) then restores the files of part 2.
 */
public class Restore extends RestoreSDBackup {

    public static boolean isProduction = false;

    /**
     * Full paths of the parts named in the archive's FileList.txt, or the chosen file alone.
     */
    public static String[] backupFiles = new String[0];

    public static final Set<String> TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "INCOMING_JAVAMAIL_BASIC_MAIL_SERVER", "INCOMING_JAVAMAIL_OAUTH_MAIL_SERVER", "INCOMING_EWS_BASIC_MAIL_SERVER",
            "INCOMING_EWS_OAUTH_MAIL_SERVER", "INCOMING_GRAPH_OAUTH_MAIL_SERVER", "OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER",
            "OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER", "OUTGOING_EWS_BASIC_MAIL_SERVER", "OUTGOING_EWS_OAUTH_MAIL_SERVER",
            "OUTGOING_GRAPH_OAUTH_MAIL_SERVER")));// No I18N

    private static Restore restore = null;

    public Restore() {
        super(RestoreUtil.getInstance());
    }

    public static synchronized Restore getInstance() {
        if (restore == null) {
            restore = new Restore();
        }
        return restore;
    }

    /**
     * args: the backup file and the restore type, "C" (console) or "D" (dialog). Ends with error
     * code 0 and "Data restored successfully", or a non-zero code and the reason.
     */
    public static void main(String[] args) throws Exception {
        setErrorCode(-1, "");
        RestoreUtil restoreUtil;
        // The window polls getInstance() meanwhile: both are replaced at once.
        synchronized (Restore.class) {
            restoreUtil = RestoreUtil.newInstance();
            restore = new Restore();
        }
        String backupFile = args.length > 0 ? args[0] : null;
        String restoreType = args.length > 1 ? args[1] : "C";
        try {
            if (backupFile == null || !new File(backupFile).isFile()) {
                throw new Exception("File not found : " + backupFile);// No I18N
            }
            restoreUtil.writeToLog("\nRestoring process started for " + backupFile);
            isProduction = restoreUtil.getProductionConfirmation(restoreType);
            restoreUtil.fetchPasswordForBackup(restoreType, backupFile);
            backupFiles = getBackupFiles(backupFile, restoreUtil.getBackupFilePassword());
            String message = "Restoring database from " + backupFiles[0] + " ...";// No I18N
            ConsoleOut.println(message);
            restoreUtil.writeToLog("\nRestoring database from " + backupFiles[0]);
            RestoreDB restoreDB = new RestoreDB();
            // The window restore shows each step under its progress bar.
            Observer dialog = "D".equals(restoreType) ? (Observer) RestoreDialog.getObject() : null;
            if (dialog != null) {
                restoreDB.addObserver(dialog);
                dialog.update(restoreDB, message);
            }
            restoreDB.restoreDB(backupFiles[0], restoreUtil.getBackupFilePassword());
            setErrorCode(0, "Data restored successfully");// No I18N
        } catch (Exception e) {
            restoreUtil.writeToLog("\n" + ExceptionUtils.getStackTrace(e));
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            setErrorCode(1, "Restore failed : " + reason);// No I18N
        } finally {
            ConsoleOut.println("*********************************************************************************");
            ConsoleOut.println(getErrorString());
            ConsoleOut.println("*********************************************************************************");
            restoreUtil.closeStream();
            try {
                ConnectionUtil.stopDBServer = true;
                ConnectionUtil.shutDownDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parts named in the archive's FileList.txt, looked up beside the chosen file; the file
     * alone when the archive holds no list. A listed part that is missing throws.
     */
    private static String[] getBackupFiles(String backupFile, String password) throws Exception {
        File chosen = new File(backupFile).getAbsoluteFile();
        File tempDir = Files.createTempDirectory("restore").toFile();
        try {
            StringBuilder output = new StringBuilder();
            int exitValue = SevenZipUtils.run(null, output, Arrays.asList("x", "-y", chosen.getPath(),
                    "-o" + tempDir.getPath(), "-p" + password, "FileList.txt"));
            if (exitValue != 0) {
                throw new Exception(SevenZipUtils.errorMessage(output.toString()));
            }
            File fileList = new File(tempDir, "FileList.txt");
            if (!fileList.isFile()) {
                return new String[]{chosen.getPath()};
            }
            List<String> parts = new ArrayList<>();
            for (String name : Files.readAllLines(fileList.toPath())) {
                if (name.trim().isEmpty()) {
                    continue;
                }
                File part = new File(chosen.getParentFile(), name.trim());
                if (!part.isFile()) {
                    throw new Exception("Backup File " + part + " not found. Restoration cancelled.");// No I18N
                }
                parts.add(part.getPath());
            }
            return parts.isEmpty() ? new String[]{chosen.getPath()} : parts.toArray(new String[0]);
        } finally {
            FileUtils.deleteDir(tempDir);
        }
    }

    /**
     * Stores the scheduled backup's password in GlobalConfig encrypted, unless it already is.
     */
    public void encryptBackupPassword() throws Exception {
        String password = GlobalConfigUtil.getInstance().getGlobalConfigValue(BackUp.SCHEDULED_PASSWORD_PARAMETER, BackUp.SCHEDULED_PASSWORD_CATEGORY);
        if (password == null || password.isEmpty()) {
            return;
        }
        try {
            CryptoUtil.decrypt(password);
            return;
        } catch (Exception notEncrypted) {
            restoreUtil.writeToLog("\nEncrypting the scheduled backup password");
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement update = connection.prepareStatement("UPDATE GlobalConfig SET PARAMVALUE=? WHERE CATEGORY=? AND PARAMETER=?")) {
            update.setString(1, CryptoUtil.encrypt(password));
            update.setString(2, BackUp.SCHEDULED_PASSWORD_CATEGORY);
            update.setString(3, BackUp.SCHEDULED_PASSWORD_PARAMETER);
            update.executeUpdate();
        }
    }
}
