// Stand-in for the help-desk server's health meter page: asks SystemInfoUtil for the sections named in the
// first argument (e.g. ALLINFO, or PRODUCTINFO,DATABASEINFO) without a request, and prints the JSON.
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

public class HealthMeterExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: HealthMeterExample SECTION[,SECTION...]   (ALLINFO, PRODUCTINFO, LICENSEINFO, INSTALLATIONINFO,"
                    + " CONFIGURATIONINFO, SYSTEMINFO, DATABASEINFO, APPLICATIONHEALTHINFO)");
            return;
        }
        SDDataManager.setStandAlone(true);
        System.out.println(SystemInfoUtil.getInstance().getSystemProperties(args[0], null).toString(2));
    }
}
