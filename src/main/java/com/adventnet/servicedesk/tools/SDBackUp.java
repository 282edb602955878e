package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Backup checks on the installation's database.
 */
public class SDBackUp {

    /**
     * True when GlobalConfig marks the endpoint-management product as configured (parameter
     * UEM_CONFIGURED of category UEM set to true); its data is backed up and restored on its own.
     */
    public boolean isUEMProductConfiguredAtDB() throws Exception {
        String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_CONFIGURED", "UEM");
        return configured != null && "true".equalsIgnoreCase(configured.trim());
    }
}
