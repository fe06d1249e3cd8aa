// Stand-in for the monitoring server's user store: the admin users' mail IDs, from the mail server settings.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDDBUtil {

    private static final FailedPDDBUtil INSTANCE = new FailedPDDBUtil();

    public static FailedPDDBUtil getInstance() {
        return INSTANCE;
    }

    /** The admin users' mail IDs, comma-separated, or null. */
    public String getAdminUserMailIDs() {
        return FailedPDCacheHandler.getDiagnosticSettingsProp("adminEmailIDs");
    }
}
