// Stand-in for the help-desk server's database utilities: the database server's version from the driver.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;

public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    public String getDbVersion() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            String version = con.getMetaData().getDatabaseProductVersion();
            return version == null ? "" : version;
        }
    }
}
