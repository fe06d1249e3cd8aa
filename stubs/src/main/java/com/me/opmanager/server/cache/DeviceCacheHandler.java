// Stand-in for the monitoring server's device cache: reads the device from the topology tables.
package com.me.opmanager.server.cache;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceCacheHandler {

    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();

    public static DeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    /** The device with its topology row, or null. */
    public DeviceCache getDevice(String name) {
        try {
            List<Object[]> rows = NmsUtil.relapi.executeQuery("SELECT mo.NAME, mo.MOID, t.IPADDRESS, t.DNSNAME, o.SERIALNUMBER FROM ManagedObject mo "
                    + "JOIN TopoObject t ON t.NAME = mo.NAME LEFT JOIN OpManagerObject o ON o.NAME = mo.NAME WHERE mo.NAME = ?", name);
            if (rows.isEmpty()) {
                return null;
            }
            Object[] row = rows.get(0);
            return new DeviceCache((String) row[0], ((Number) row[1]).longValue(), (String) row[2], (String) row[3], (String) row[4]);
        } catch (SQLException e) {
            Logger.getLogger("devicecache").log(Level.SEVERE, "Unable to read the device " + name, e);
            return null;
        }
    }
}
