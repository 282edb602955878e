// Stand-in for the help-desk server's licence module: it always refuses, nothing passes it.
package com.adventnet.tools.prevalent;

import java.util.Properties;

/**
 * The licence of the installation as the server reads it. This stand-in holds no licence: the
 * check always fails and every getter answers as for an installation without one.
 */
public class Wield {

    private static final Wield INSTANCE = new Wield();

    private String locale;
    private String bundleName;
    private String searchPath;

    public static Wield getInstance() {
        return INSTANCE;
    }

    public void setLocale(String language, String country) {
        this.locale = language + "_" + country;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    /** Always refuses: no key, file or setting is accepted. */
    public void validateInvoke(String title, String homeDir, boolean showDialog, String libDir, boolean exitOnFailure) throws Exception {
        throw new Exception("No valid licence for " + title + " under " + homeDir + " (search path " + searchPath
                + ", bundle " + bundleName + ", locale " + locale + ")");
    }

    public String getProductName() {
        return null;
    }

    public String getUserType() {
        return null;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public Long getEvaluationDays() {
        return null;
    }

    public Object getEvaluationExpiryDate() {
        return null;
    }

    public boolean isModulePresent(String module) {
        return false;
    }

    public Properties getModuleProperties(String module) {
        return null;
    }

    public long getRemainingDaysForModule(String module) {
        return 0L;
    }
}
