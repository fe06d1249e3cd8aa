// Stand-in for the monitoring server's mail settings: conf/mailserver.properties under the server home.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RelationalMailServer {

    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance() {
        return INSTANCE;
    }

    /** The mail server settings (host, port, fromemailid and the recipients), or null when there are none. */
    public Properties getMailServerSettings(int serverId) {
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf/mailserver.properties")) {
            Properties settings = new Properties();
            settings.load(in);
            return settings;
        } catch (IOException e) {
            return null;
        }
    }
}
