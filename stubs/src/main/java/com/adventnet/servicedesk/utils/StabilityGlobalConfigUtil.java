// Stand-in for the help-desk server: the stability (performance monitor) settings, kept in GlobalConfig.
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StabilityGlobalConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(StabilityGlobalConfigUtil.class.getName());
    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The PARAMVALUE of the GlobalConfig row, or null when there is none or it can't be read. */
    public String getStabilityConfigValue(String parameter, String category) {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the stability setting " + category + "/" + parameter, e);
            return null;
        }
    }
}
