/*
 * Migration handler that lets every table through and changes rows only at insert time, and only
 * when CreateDestDbGUI.isProduction is false.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.handler.AbstractDBMigrationHandler;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AEDbmigrationHandler extends AbstractDBMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(AEDbmigrationHandler.class.getName());

    private String handlerName = null;

    public AEDbmigrationHandler() throws Exception {
        super();
    }

    public boolean processTable(String tableName) {

        return true;
    }

    public void preInvokeForCreateTable(String tableName) throws Exception {

    }

    public void preInvokeForFetchdata(SelectQuery sQuery) throws Exception {

    }

    @Override
    public List<String> getSelectColumns(SelectQuery sQuery) throws Exception {

        return super.getSelectColumns(sQuery);
    }

    /**
     * For a non-production target, the GLOBALCONFIG row whose PARAMETER is ISPRODUCTION gets
     * PARAMVALUE false. SCHEDULE rows whose name occurs within the text mailfetchingschedule, and
     * OAUTHCREDENTIAL rows whose CREDENTIALID is in MigrationPrePostHandler's list, are returned
     * as null. Every other row is returned unchanged.
     */
    public Row preInvokeForInsert(Row row) throws Exception {

        ArrayList<Long> oauthCredentialIds = MigrationPrePostHandler.oauthCredentialList;
        if (!CreateDestDbGUI.isProduction) {
            // Table names are compared ignoring case, but the PARAMETER value must be exactly
            // ISPRODUCTION.
            if (row.getTableName().equalsIgnoreCase("GLOBALCONFIG") && row.get("PARAMETER") != null && "ISPRODUCTION".equals(row.get("PARAMETER"))) {
                row.set("PARAMVALUE", false);
            }
            if (row.getTableName().equalsIgnoreCase("SCHEDULE") && row.get("SCHEDULE_NAME") != null && "mailfetchingschedule".contains((String) row.get("SCHEDULE_NAME"))) {
                return null;
            }
            // contains compares with equals, so a CREDENTIALID matches only when the row holds it
            // as a Long like the list entries.
            if (row.getTableName().equalsIgnoreCase("OAUTHCREDENTIAL") && row.get("CREDENTIALID") != null && oauthCredentialIds.contains(row.get("CREDENTIALID"))) {
                return null;
            }
        }
        return row;
    }

    public void postInvokeForCreateTable(String tableName) throws Exception {


    }

}
