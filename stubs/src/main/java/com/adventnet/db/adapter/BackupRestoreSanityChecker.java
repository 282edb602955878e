// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.db.adapter;

/** Runs after a database backup or restore; false fails it. */
public interface BackupRestoreSanityChecker {

    boolean checkBackup(BackupResult backupResult);

    boolean checkRestore(RestoreResult restoreResult);
}
