// Stand-in for the monitoring server's API utilities: JSON conversion and the device inventory update.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONObject;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject propertiesToJSONObject(Properties props) {
        return new JSONObject(props);
    }

    /** Updates the device's IP address and serial number with those the agent reported. */
    public void UpdateDevInventProps(String moName, Properties agentProps) {
        try {
            if (agentProps.getProperty("IpAddress") != null) {
                NmsUtil.relapi.executeUpdate("UPDATE TopoObject SET IPADDRESS = ? WHERE NAME = ?", agentProps.getProperty("IpAddress"), moName);
            }
            if (agentProps.getProperty("serialNo") != null) {
                NmsUtil.relapi.executeUpdate("UPDATE OpManagerObject SET SERIALNUMBER = ? WHERE NAME = ?", agentProps.getProperty("serialNo"), moName);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update the inventory of " + moName, e);
        }
    }
}
