package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup's start: asks the password, then backs up the database into a new folder under
 * <root>/backup as <name>_part_1.ezip; the configured sanity checker (PostBackUpRestoreProcessor)
 * then adds the files as <name>_part_2.ezip.
 */
public class BackUp {

    private static final Logger LOGGER = Logger.getLogger(BackUp.class.getName());

    /** The installation's own list of what the file backup takes; the working copy is conf/backup_files.conf. */
    static final String BACKUP_LIST = "conf" + File.separator + "backup" + File.separator + "backup_files.conf";
    static final String SCHEDULED_PASSWORD_PARAMETER = "BACKUP_PASSWORD";
    static final String SCHEDULED_PASSWORD_CATEGORY = "Backup";

    /** Set by the server's scheduler: the password is then the stored one. */
    public static boolean isScheduledBackup = false;
    /** Set for the file backup of a server migration. */
    public static boolean isdbMigration = false;

    private static BackUp backUp = null;

    private String password = null;

    public static BackUp getInstance() {
        if (backUp == null) {
            backUp = new BackUp();
        }
        return backUp;
    }

    /**
     * The password given at the start; for a scheduled backup the stored one (decrypted when it is
     * stored encrypted); for a migration's file backup, when none was given, the default one.
     */
    public String getPassword() throws Exception {
        if (isScheduledBackup) {
            String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue(SCHEDULED_PASSWORD_PARAMETER, SCHEDULED_PASSWORD_CATEGORY);
            if (stored == null) {
                throw new BackupRestoreException("No password is stored for the scheduled backup");
            }
            try {
                return CryptoUtil.decrypt(stored);
            } catch (Exception e) {
                return stored;
            }
        }
        if (password == null && isdbMigration) {
            return getDefaultBackupPassword();
        }
        return password;
    }

    /** The framework's default backup password (DefaultBackupPassword, stored encrypted). */
    public String getDefaultBackupPassword() throws Exception {
        return CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("DefaultBackupPassword"));
    }

    public void checkAndCreateBackupDir(String dir) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LOGGER.log(Level.SEVERE, "Unable to create the folder {0}", dir);
        }
    }

    /**
     * Writes the working copy conf/backup_files.conf from the installation's own list (the file
     * backup edits the working copy and deletes it at its end) and returns what it holds.
     */
    public Properties loadBackupConfFile() throws IOException {
        String root = SDDataManager.getInstance().getRootDir();
        File list = new File(root + BACKUP_LIST);
        File working = new File(root + "conf" + File.separator + "backup_files.conf");
        if (list.isFile()) {
            Files.copy(list.toPath(), working.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(working)) {
            props.load(in);
        }
        return props;
    }

    /** Closes the database connections the tools opened. */
    public void stopDB() {
        try {
            ConnectionUtil.shutDownDB();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (SDDataManager.getInstance().getRootDir() == null) {
            SDDataManager.setStandAlone(true);
        }
        String root = SDDataManager.getInstance().getRootDir();
        String build = SDDataManager.getInstance().getBuildNumber();
        ConsoleOut.println("Backup of " + SDDataManager.getInstance().getProductName() + " (build " + build + ") in " + root);

        BackUp instance = getInstance();
        instance.password = readPassword();
        if (instance.password == null) {
            ConsoleOut.println("No password was given; the backup is cancelled.");
            System.exit(1);
        }

        String name = "backup_" + build + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        File folder = new File(root + "backup" + File.separator + name);
        for (int i = 2; folder.exists(); i++) {
            folder = new File(root + "backup" + File.separator + name + "_" + i);
        }
        name = folder.getName();
        instance.checkAndCreateBackupDir(folder.getPath());

        BackupDB.SHOW_STATUS = true;
        try {
            new BackupDB().backupDB(folder.getPath(), name + "_part_1.ezip", instance.password);
        } catch (BackupRestoreException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            ConsoleOut.println("\nBackup failed: " + e.getMessage());
            if (BackupUtil.errorMsg != null) {
                ConsoleOut.println(BackupUtil.errorMsg);
            }
            System.exit(1);
        }
        String[] files = folder.list((dir, file) -> file.toLowerCase().endsWith(".ezip"));
        Arrays.sort(files);
        ConsoleOut.println("\nBackup completed. The backup is in " + folder.getPath() + File.separator);
        for (String file : files) {
            ConsoleOut.println("  " + file);
        }
        ConsoleOut.println("Keep the password: the backup can be restored only with it.");
    }

    /** Asks the password (hidden on a terminal) until one is given; null when the input ends. */
    private static String readPassword() throws IOException {
        BufferedReader in = System.console() == null ? new BufferedReader(new InputStreamReader(System.in)) : null;
        while (true) {
            String prompt = "Enter the password to encrypt the backup with: ";
            String line;
            if (in == null) {
                char[] typed = System.console().readPassword(prompt);
                line = typed == null ? null : new String(typed);
            } else {
                ConsoleOut.print(prompt);
                line = in.readLine();
                ConsoleOut.println("");
            }
            if (line == null) {
                return null;
            }
            if (!line.trim().isEmpty()) {
                return line.trim();
            }
            ConsoleOut.println("The password can not be empty.");
        }
    }
}
