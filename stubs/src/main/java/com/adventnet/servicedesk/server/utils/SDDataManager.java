// Stand-in for the help-desk server: where the installation is and what conf/product.conf says of it.
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();
    private static boolean standAlone = false;

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public static void setStandAlone(boolean value) {
        standAlone = value;
    }

    /** server.home with a trailing separator; in stand-alone mode without it, the parent of the working folder. */
    public String getRootDir() {
        String home = System.getProperty("server.home");
        if (home == null) {
            if (!standAlone) {
                return null;
            }
            home = new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();
        }
        return home.endsWith(File.separator) ? home : home + File.separator;
    }

    public String getConfDir() {
        return getRootDir() + "conf";
    }

    public String getBuildNumber() {
        return productConf().getProperty("buildnumber");
    }

    public String getProductName() {
        return productConf().getProperty("productname");
    }

    public String getBuildArchitecture() {
        return productConf().getProperty("architecture");
    }

    public boolean isDemoBuild() {
        return Boolean.parseBoolean(productConf().getProperty("demo", "false").trim());
    }

    private Properties productConf() {
        Properties props = new Properties();
        File file = new File(getConfDir(), "product.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        return props;
    }
}
