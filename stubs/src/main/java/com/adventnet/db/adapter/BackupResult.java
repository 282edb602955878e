// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.db.adapter;

/** Where a database backup was written: its folder and the archive's name in it. */
public class BackupResult {

    private final String backupFolder;
    private final String backupFile;

    public BackupResult(String backupFolder, String backupFile) {
        this.backupFolder = backupFolder;
        this.backupFile = backupFile;
    }

    public String getBackupFolder() {
        return backupFolder;
    }

    public String getBackupFile() {
        return backupFile;
    }
}
