package com.adventnet.servicedesk.tools;

import com.calvodex.servicedesk.tools.Restore;

/**
 * Exit hook of the restore dialog. When the JVM exits while the restore's error code is still -1,
 * the restore did not finish, and the user is told so.
 */
public class ShutdownThread extends Thread {

    private RestoreDialog restoreDialog;

    public ShutdownThread(RestoreDialog restoreDialog) {
        this.restoreDialog = restoreDialog;
    }

    public void run() {
        if (Restore.getErrorCode() == -1) {
            System.out.println("*********************************************************************************");
            System.out.println("The restore of " + restoreDialog.getFileName() + " was interrupted before it completed.");// No I18N
            System.out.println("The data may be in an inconsistent state. Please restore the backup again.");// No I18N
            System.out.println("*********************************************************************************");
        }
    }
}
