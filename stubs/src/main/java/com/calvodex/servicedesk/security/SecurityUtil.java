// Stand-in for the help-desk server's security utilities: every command run on the host is logged.
package com.calvodex.servicedesk.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

    public static void logRemoteCommand(String module, String command) {
        LOGGER.log(Level.INFO, "[{0}] command run on the host: {1}", new Object[] { module, command });
    }
}
