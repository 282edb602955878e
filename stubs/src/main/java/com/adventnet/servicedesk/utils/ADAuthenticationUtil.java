// Stand-in for the help-desk server: whether users sign in through Active Directory (GlobalConfig Authentication/ADAuthentication).
package com.adventnet.servicedesk.utils;

public class ADAuthenticationUtil {

    private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

    public static ADAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    public boolean isADAuthenticationEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ADAuthentication", "Authentication"));
    }
}
