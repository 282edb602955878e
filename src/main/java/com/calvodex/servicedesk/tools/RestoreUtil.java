/*
 * Restore helpers for .ezip backups, kept as one shared instance. newInstance replaces that
 * instance at the start of each restore. fetchPasswordForBackup asks for the password, checks it
 * by listing the archive with 7z and stores it. doRestore later reads the stored password to
 * extract the file backup into the server root. It then puts the decrypted server.xml and plugin
 * folder in place and unpacks the inner zips named in the backup list. The password must therefore
 * be fetched on the same instance before doRestore runs.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.RestoreSDBackupUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Restore utilities for the backups taken by BackUp: 7z archives (.ezip), always encrypted.
 */
public class RestoreUtil extends RestoreSDBackupUtil {

    private static RestoreUtil restoreUtil = null;

    /**
     * Synchronized on the class, like newInstance, so a caller never sees the field while it is
     * being replaced.
     */
    public static synchronized RestoreUtil getInstance() {
        if (restoreUtil == null) {
            restoreUtil = new RestoreUtil();
        }
        return restoreUtil;
    }

    /**
     * A new instance for a new restore, reading its answers from the current standard input.
     */
    static synchronized RestoreUtil newInstance() {
        // Callers that already hold the old instance keep it, along with its password.
        restoreUtil = new RestoreUtil();
        return restoreUtil;
    }

    @Override
    public boolean getProductionConfirmation(String restoreType) throws Exception {
        // Restore.main stores the answer in Restore.isProduction.
        return super.getProductionConfirmation(restoreType);
    }

    /**
     * An .ezip archive is always encrypted, so the password is always asked, then checked by
     * listing the archive (its entry names are encrypted too). A wrong password throws.
     */
    @Override
    public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception {
        // Case-insensitive, so .EZIP also counts; any other file goes through the parent's
        // handling.
        if (!backupFileName.toLowerCase().endsWith(".ezip")) {
            super.fetchPasswordForBackup(restoreType, backupFileName);
            return;
        }
        String password = null;
        if ("C".equalsIgnoreCase(restoreType)) {
            ConsoleOut.print("Enter password to extract the backup file: ");
            // A console hides the typed password; without one the line is read from the inherited
            // feedIn, which returns null when input ends.
            password = (System.console() != null) ? new String(System.console().readPassword()) : feedIn.readLine();
            ConsoleOut.println("");
        } else if ("D".equalsIgnoreCase(restoreType)) {
            JPanel panel = new JPanel(new BorderLayout());
            JPasswordField passwordField = new JPasswordField();
            panel.add(new JLabel("Enter password to extract the backup file:"), BorderLayout.NORTH);
            panel.add(passwordField, BorderLayout.SOUTH);
            String[] options = new String[]{"Confirm"};
            // The only button is Confirm, so closing the window is the one way to refuse.
            int option = JOptionPane.showOptionDialog(null, panel, "Enter password",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (option == JOptionPane.CLOSED_OPTION) {
                writeToLog("Cannot proceed with the restore process without password.");
                exitRestore();
            }
            password = new String(passwordField.getPassword());
        }
        // Null here means input ended on the console or the restore type was neither C nor D.
        if (password == null) {
            throw new Exception("Cannot proceed with the restore process without password.");
        }
        // A blank answer asks again through recursion. The kept value is trimmed, as
        // BackUp.readPassword trims it, so surrounding spaces never count.
        if ("".equals(password.trim())) {
            fetchPasswordForBackup(restoreType, backupFileName);
            return;
        }
        // Stored before the check because the 7z listing below reads it back; a wrong password
        // stays stored, but the exception follows.
        setBackupFilePassword(password.trim());
        StringBuilder output = new StringBuilder();
        if (SevenZipUtils.run(null, output, Arrays.asList("l", new File(backupFileName).getAbsolutePath(), "-p" + getBackupFilePassword())) != 0) {
            writeToLog("\nBackup password verification failed: " + output);
            // The 7z text decides the message: "Wrong password" gives the user a prompt to retry,
            // anything else gives SevenZipUtils' own error text.
            if (output.indexOf("Wrong password") >= 0) {
                throw new Exception("Please enter the correct password to restore the backup file.");
            }
            throw new Exception(SevenZipUtils.errorMessage(output.toString()));
        }
    }

    /**
     * Extracts the file backup into the server root: conf/server.xml_decrypt replaces
     * conf/server.xml (its keystore password encrypted again), plugin_decrypt replaces plugin, and
     * each *.zip of backup_files.conf is unpacked where BackupUtil took it from, then removed.
     */
    public boolean doRestore(String backupFile) throws Exception {
        String rootDir = SDDataManager.getInstance().getRootDir();
        writeToLog("\nRestoring files from " + backupFile);
        // The three excluded entries belong to the archive itself and are not restored; on failure
        // nothing below is replaced.
        int exitValue = SevenZipUtils.unZip(new File(backupFile), new File(rootDir), null,
                Arrays.asList("FileList.txt", "backup_info.xml", "skippedFiles.txt"), getBackupFilePassword());
        if (exitValue != 0) {
            writeToLog("\nUnable to extract " + backupFile + ", 7z exit code " + exitValue);
            return false;
        }
        File serverXml = new File(rootDir + "conf" + File.separator + "server.xml");
        File serverXmlDecrypt = new File(rootDir + "conf" + File.separator + "server.xml_decrypt");
        if (serverXmlDecrypt.exists()) {
            // Deleted first so that renameTo does not depend on how the platform treats an
            // existing target.
            serverXml.delete();
            if (!serverXmlDecrypt.renameTo(serverXml)) {
                throw new Exception("Unable to replace " + serverXml);
            }
            Restore.getInstance().encryptServerKeyStorePass();
        }
        File plugin = new File(rootDir + "plugin");
        File pluginDecrypt = new File(rootDir + "plugin_decrypt");
        if (pluginDecrypt.exists()) {
            FileUtils.deleteDir(plugin);
            if (!pluginDecrypt.renameTo(plugin)) {
                throw new Exception("Unable to replace " + plugin);
            }
        }
        for (Map.Entry entry : backupFilesConf(rootDir).entrySet()) {
            String key = (String) entry.getKey();
            File zipFile = new File(rootDir + key);
            if (!key.endsWith(".zip") || !zipFile.isFile()) {
                continue;
            }
            // Drops ".zip": "logs.zip" gives folder "logs", and it is unpacked into rootDir;
            // "fileAttachments.zip" is unpacked under the attachment path instead.
            String folderName = key.substring(0, key.length() - 4);
            File folder = new File(rootDir + folderName);
            // fileAttachments is matched ignoring case, mediaFiles only exactly.
            if ("fileAttachments".equalsIgnoreCase(folderName) || "mediaFiles".equals(folderName)) {
                folder = new File(BackupUtil.getFileAttachmentPath() + folderName);
            }
            folder.getParentFile().mkdirs();
            // Inner zips are unpacked into the parent folder with no password; a failure returns
            // false and leaves that zip and any later ones untouched.
            if (SevenZipUtils.unZip(zipFile, folder.getParentFile(), null, null, null) != 0) {
                writeToLog("\nUnable to unpack " + zipFile);
                return false;
            }
            zipFile.delete();
        }
        return true;
    }

    /**
     * The installation's own backup list, or else its working copy.
     */
    private Properties backupFilesConf(String rootDir) throws Exception {
        // With neither list present the properties stay empty and doRestore unpacks no inner zips.
        File conf = new File(rootDir + BackUp.BACKUP_LIST);
        if (!conf.isFile()) {
            conf = new File(rootDir + "conf" + File.separator + "backup_files.conf");
        }
        Properties props = new Properties();
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            }
        }
        return props;
    }

    /**
     * Logs the step, then leaves the removal to the inherited removeCustomTrustStoreFiles.
     */
    public void removeCustomTrustStoreFilesForTestSetup(Set<String> moduleNames) throws Exception {
        writeToLog("\nRemoving the restored CustomTrustStore files of the mail modules");
        removeCustomTrustStoreFiles(moduleNames);
    }
}
