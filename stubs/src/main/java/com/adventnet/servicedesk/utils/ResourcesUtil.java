// Stand-in for the help-desk server: per-user resources; every user has the server's time zone here.
package com.adventnet.servicedesk.utils;

import java.util.TimeZone;

public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    public String getUserTimeZone(Long userId) {
        return TimeZone.getDefault().getID();
    }
}
