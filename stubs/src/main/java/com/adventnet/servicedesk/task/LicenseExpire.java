// Stand-in for the help-desk server's licence module: it always refuses, nothing passes it.
package com.adventnet.servicedesk.task;

/** Loads the licence details; with no licence it always fails. */
public class LicenseExpire {

    private static final LicenseExpire INSTANCE = new LicenseExpire();

    public static LicenseExpire getInstance() {
        return INSTANCE;
    }

    public void getLicenseInfo() throws Exception {
        throw new Exception("No licence is installed");
    }
}
