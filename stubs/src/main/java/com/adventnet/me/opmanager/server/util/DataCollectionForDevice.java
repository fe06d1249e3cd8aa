// Stand-in for the monitoring server's data collection: records the graphs collected for a device.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Properties;

public class DataCollectionForDevice {

    private static final DataCollectionForDevice INSTANCE = new DataCollectionForDevice();

    public static DataCollectionForDevice getInstance() {
        return INSTANCE;
    }

    public void addGraphForDevice(String deviceName, Properties graphProps) throws SQLException {
        NmsUtil.relapi.executeUpdate("INSERT INTO DeviceGraphs (NAME, GRAPHNAME, TIMEINTERVAL, POLICYNAME) VALUES (?, ?, ?, ?)",
                deviceName, graphProps.getProperty("graphName"), Integer.valueOf(graphProps.getProperty(GraphConstants.TIMEINTERVAL)),
                graphProps.getProperty("policyName"));
    }
}
