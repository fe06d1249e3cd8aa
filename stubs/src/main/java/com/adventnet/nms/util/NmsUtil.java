// Stand-in for the monitoring server's utilities: the database, the messages bundle, the edition flags and the APIs.
package com.adventnet.nms.util;

import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;

import java.net.InetAddress;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NmsUtil {

    public static RelationalAPI relapi = new RelationalAPI();
    public static boolean isOPMStandardEdition = false;
    public static boolean isOPMLiteEdition = false;
    public static boolean isMSPProbe = false;
    public static String localHostName = getLocalHostName();

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    /** The message of the key from the messages bundle, or null when the bundle has no such key. */
    public static String GetString(String key) {
        try {
            return MESSAGES.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static Object getAPI(String apiName) {
        return "TopoAPI".equals(apiName) ? TopoAPI.getInstance() : null;
    }

    private static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
