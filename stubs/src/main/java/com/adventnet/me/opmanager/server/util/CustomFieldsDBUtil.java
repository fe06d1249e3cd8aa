// Stand-in for the monitoring server's custom fields: the serial-number field of a device.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomFieldsDBUtil {

    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    /** The device's serial-number custom field, or null. */
    public String getSerialNoCFsForDevice(String moName) {
        return first("SELECT SERIALNO FROM SerialNoCustomField WHERE NAME = ?", moName);
    }

    /** The name of the device whose serial-number custom field is serialNo, or null. */
    public String getMONameUsingSerialNo(String serialNo) {
        return serialNo == null || serialNo.isEmpty() ? null : first("SELECT NAME FROM SerialNoCustomField WHERE SERIALNO = ?", serialNo);
    }

    private String first(String sql, String value) {
        try {
            List<Object[]> rows = NmsUtil.relapi.executeQuery(sql, value);
            return rows.isEmpty() ? null : (String) rows.get(0)[0];
        } catch (SQLException e) {
            Logger.getLogger("customfields").log(Level.SEVERE, "Unable to read the serial-number custom field", e);
            return null;
        }
    }
}
