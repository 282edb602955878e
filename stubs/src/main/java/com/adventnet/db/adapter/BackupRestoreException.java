// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.db.adapter;

/** A failed backup or restore, with its reason when one is known. */
public class BackupRestoreException extends Exception {

    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(BackupErrors error) {
        super(error.getMessage());
    }

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error.getMessage() + ": " + cause.getMessage(), cause);
    }
}
