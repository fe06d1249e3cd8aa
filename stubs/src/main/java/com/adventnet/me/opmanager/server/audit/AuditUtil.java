// Stand-in for the monitoring server's audit trail: writes the audit record to the AuditTrail table.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.util.NmsUtil;

import java.sql.SQLException;
import java.util.Properties;

public class AuditUtil {

    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    public void auditEntry(Properties auditProps) throws SQLException {
        NmsUtil.relapi.executeUpdate("INSERT INTO AuditTrail (OPERATIONID, USERNAME, AUDITTIME, DESCRIPTION, MOID, CLIENTADDRESS, AUDITLEVEL) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", auditProps.get("OPERATIONID"), auditProps.get("USERNAME"), auditProps.get("TIME"),
                auditProps.get("DESCRIPTION"), auditProps.get("MOID"), auditProps.get("CLIENTADDRESS"), auditProps.get("LEVEL"));
    }
}
