// Stand-in for the help-desk server's persistence framework: the persistence configuration, the
// database parameters of the installation, and the loading of the data dictionaries.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

public class PersistenceInitializer {

    private static ConfigurationParser parser;
    private static String parsedFile;

    /** Reads conf/Persistence/persistence-configurations.xml of the installation. */
    public static void loadPersistenceConfigurations() throws Exception {
        String file = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
        parser = new ConfigurationParser(file);
        parsedFile = file;
    }

    public static String getConfigurationValue(String name) throws Exception {
        return (String) parser().getConfigurationValues().get(name);
    }

    /** A copy of the configuration's properties, or null when it has none. */
    public static Properties getConfigurationProps(String name) throws Exception {
        Properties props = (Properties) parser().getConfigurationProps().get(name);
        if (props == null) {
            return null;
        }
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    public static String getDBParamsFilePath() {
        return SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf";
    }

    /** The params file with its password decrypted. */
    public static Properties getDBProps(String paramsFile) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(paramsFile)) {
            props.load(in);
        }
        String password = props.getProperty("password");
        if (password != null && !password.isEmpty()) {
            props.setProperty("password", CryptoUtil.decrypt(password));
        }
        return props;
    }

    public static DBAdapter createDBAdapter(Properties dbProps) throws Exception {
        return new DBAdapter();
    }

    /** Checks that the installation's database answers. */
    public static void initializeDB(String confDir) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (!con.isValid(10)) {
                throw new IllegalStateException("The database of " + confDir + " does not answer");
            }
        }
    }

    /** Loads every module's data dictionary from the metadata tables. */
    public static void initializeMickey(boolean a, boolean b) throws Exception {
        SchemaBrowserUtil.loadAllDDs();
    }

    /** Forgets the loaded data dictionaries and configuration. */
    public static void resetMickey(boolean a) {
        SchemaBrowserUtil.forgetAll();
        parser = null;
        parsedFile = null;
    }

    private static ConfigurationParser parser() throws Exception {
        String file = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
        if (parser == null || !file.equals(parsedFile)) {
            loadPersistenceConfigurations();
        }
        return parser;
    }
}
