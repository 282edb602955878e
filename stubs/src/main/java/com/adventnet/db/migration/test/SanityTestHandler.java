// Stand-in for the persistence framework: the hook of the migration's sanity test, which compares
// the row counts of the source and destination tables.
package com.adventnet.db.migration.test;

import com.adventnet.ds.query.SelectQuery;

import org.json.JSONObject;

public interface SanityTestHandler {

    /** Called with the query of each table before its rows are counted. */
    void preInvokeForSelectSQL(SelectQuery selectQuery);

    /** Whether a difference found in the table (its details in the JSON object) may be ignored. */
    boolean isDiffIgnorable(String tableName, JSONObject jsonObject);
}
