// Stand-in for the help-desk server's persistence framework: the database adapter of the installation.
package com.adventnet.db.adapter;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.util.Properties;

public class DBAdapter {

    protected Properties dbProps;

    public void initialize(Properties props) throws Exception {
        this.dbProps = props;
    }

    /** True when the installation holds its own database server (a pgsql/ folder). */
    public boolean isBundledDB() {
        return new File(SDDataManager.getInstance().getRootDir(), "pgsql").isDirectory();
    }
}
