// Stand-in for the help-desk server: whether users sign in through LDAP (GlobalConfig Authentication/LDAPAuthentication).
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class LDAPUtil {

    private static final LDAPUtil INSTANCE = new LDAPUtil();

    public static LDAPUtil getInstance() {
        return INSTANCE;
    }

    public boolean isLDAPAuthenticationEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LDAPAuthentication", "Authentication"));
    }
}
