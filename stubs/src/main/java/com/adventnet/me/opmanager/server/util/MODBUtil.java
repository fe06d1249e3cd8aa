// Stand-in for the monitoring server's managed object store: inserts the ManagedObject row.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;

public class MODBUtil {

    private static final MODBUtil INSTANCE = new MODBUtil();

    public static MODBUtil getInstance() {
        return INSTANCE;
    }

    /** Inserts the object's ManagedObject row and returns the MOID that the database gave it. */
    public Long addMODetails(ManagedObject mo) throws SQLException {
        Object moid = NmsUtil.relapi.executeInsert("INSERT INTO ManagedObject (NAME, TYPE, CLASSNAME, OWNERNAME, STATUS) VALUES (?, ?, ?, ?, ?)",
                "MOID", mo.getName(), mo.getType(), mo.getClassname(), mo.getOwnerName(), mo.getStatus());
        return moid == null ? null : ((Number) moid).longValue();
    }
}
