// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.db.adapter;

/** The archive a database restore was read from. */
public class RestoreResult {

    private final String backupFile;

    public RestoreResult(String backupFile) {
        this.backupFile = backupFile;
    }

    public String getBackupFile() {
        return backupFile;
    }
}
