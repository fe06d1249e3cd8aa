// Stand-in for the monitoring server's diagnostic settings: read from the mail server settings.
package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.me.opmanager.server.util.RelationalMailServer;

import java.util.Properties;

public class FailedPDCacheHandler {

    /** The diagnostic setting (toEmailIDs: the diagnostic recipients), or null. */
    public static String getDiagnosticSettingsProp(String key) {
        Properties settings = RelationalMailServer.getInstance().getMailServerSettings(1);
        return settings == null ? null : settings.getProperty(key);
    }
}
