// Stand-in for the monitoring server's topology API: stores devices in the TopoObject and OpManagerObject tables.
package com.adventnet.nms.topodb;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopoAPI {

    private static final TopoAPI INSTANCE = new TopoAPI();
    private final Map<String, ManagedObject> objects = new ConcurrentHashMap<>();

    public static TopoAPI getInstance() {
        return INSTANCE;
    }

    /** Stores the object whose ManagedObject row is already there (MODBUtil.addMODetails). */
    public void addObject(ManagedObject mo) throws NmsStorageException {
        try {
            NmsUtil.relapi.executeUpdate("UPDATE ManagedObject SET STATUS = ? WHERE NAME = ?", mo.getStatus(), mo.getName());
            if (mo instanceof TopoObject) {
                TopoObject topo = (TopoObject) mo;
                NmsUtil.relapi.executeUpdate("INSERT INTO TopoObject (NAME, IPADDRESS, DNSNAME, ISSNMP) VALUES (?, ?, ?, ?)",
                        mo.getName(), topo.getIpAddress(), mo.getProperties().getProperty("dnsName"), topo.getIsSNMP());
            }
            if (mo instanceof OpManagerObject) {
                OpManagerObject device = (OpManagerObject) mo;
                NmsUtil.relapi.executeUpdate("INSERT INTO OpManagerObject (NAME, CATEGORY, SERIALNUMBER, ENCODING) VALUES (?, ?, ?, ?)",
                        mo.getName(), device.getCategory(), mo.getProperties().getProperty("serialNo"), device.getEncoding());
            }
            objects.put(mo.getName(), mo);
        } catch (SQLException e) {
            throw new NmsStorageException("Unable to store " + mo.getName(), e);
        }
    }

    public ManagedObject getByName(String name) {
        return objects.get(name);
    }
}
