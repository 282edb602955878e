// Stand-in for the help-desk server's SAML module: whether single sign-on through SAML is on (GlobalConfig Authentication/SAMLAuthentication).
package com.adventnet.authentication.saml.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class SamlUtil {

    public static boolean isSamlEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMLAuthentication", "Authentication"));
    }
}
