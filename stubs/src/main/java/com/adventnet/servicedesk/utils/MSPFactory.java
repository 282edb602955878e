// Stand-in for the help-desk server's utilities: only what the tools call.
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;

/** The multi-customer (MSP) edition's utilities; only used under that licence. */
public class MSPFactory {

    private static final MSPDeskUtil MSP_DESK_UTIL = new MSPDeskUtil();

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSP_DESK_UTIL;
    }

    public static class MSPDeskUtil {

        /**
         * Stages the integrations' plugin folder for the file backup as plugin_decrypt, which the
         * backup takes in place of plugin.
         */
        public void backUpIntegrations(boolean isDbMigration) throws Exception {
            String root = SDDataManager.getInstance().getRootDir();
            File plugin = new File(root, "plugin");
            File staged = new File(root, "plugin_decrypt");
            org.apache.commons.io.FileUtils.deleteDirectory(staged);
            if (plugin.isDirectory()) {
                org.apache.commons.io.FileUtils.copyDirectory(plugin, staged);
            }
        }
    }
}
