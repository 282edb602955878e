// Stand-in for the help-desk server's persistence framework: only what the tools call.
package com.adventnet.db.adapter;

/** Reasons a backup or restore fails. */
public enum BackupErrors {

    PROBLEM_WHILE_DUMPING("Problem while copying the tables out of the database"),
    PROBLEM_WHILE_ZIPPING("Problem while creating the backup archive"),
    PROBLEM_WHILE_UNZIPPING("Problem while extracting the backup archive"),
    PROBLEM_WHILE_LOADING("Problem while loading the tables into the database"),
    SANITY_CHECK_FAILED("The sanity check after the backup or restore failed");

    private final String message;

    BackupErrors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
