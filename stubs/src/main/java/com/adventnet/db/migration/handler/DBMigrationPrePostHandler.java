// Stand-in for the persistence framework: the hook run before and after a database migration
// (the class named by prepost.handler in conf/db_migration.conf).
package com.adventnet.db.migration.handler;

public interface DBMigrationPrePostHandler {

    /** Runs before any table is created in the destination. */
    void preInvoke() throws Exception;

    /** Runs after every table has been created and filled. */
    void postInvoke() throws Exception;
}
