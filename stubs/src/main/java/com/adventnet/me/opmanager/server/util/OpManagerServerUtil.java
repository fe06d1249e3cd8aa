// Stand-in for the monitoring server's utilities: the ids of the audited operations.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;

public class OpManagerServerUtil {

    public static final Map<String, Integer> auditOperations = Map.of(
            "webclient.audit.agent.deploy", 1101,
            "webclient.audit.agent.upgrade", 1102);
}
