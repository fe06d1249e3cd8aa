// Stand-in for the agent-registration framework's request: the parameters of a registration.
package com.site24x7.plus.client.util.dto;

import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import javax.servlet.http.HttpServletRequest;

public class RaInput {

    private final String monAgentKey;
    private final String agentUniqueId;
    private final String version;
    private final String ipAddress;
    private final String serialNo;
    private final String domainName;
    private final String hostname;
    private final String macAddress;
    private final String subType;
    private final Long timestamp;
    private final Long uptime;

    /** Reads the request's parameters; a missing one that the handler reads gives INVALID_PARAM. */
    public RaInput(HttpServletRequest req) throws S247Exception {
        monAgentKey = required(req, "monAgentKey");
        agentUniqueId = required(req, "agentUniqueId");
        version = required(req, "version");
        ipAddress = required(req, "ipAddress");
        hostname = required(req, "hostname");
        serialNo = req.getParameter("serialNo");
        domainName = req.getParameter("domainName");
        macAddress = req.getParameter("macAddress");
        subType = req.getParameter("subType");
        try {
            timestamp = Long.valueOf(required(req, "timestamp"));
            uptime = Long.valueOf(required(req, "uptime"));
        } catch (NumberFormatException e) {
            throw new S247Exception(S247ErrorCodes.INVALID_PARAM);
        }
    }

    private static String required(HttpServletRequest req, String name) throws S247Exception {
        String value = req.getParameter(name);
        if (!S247ServerUtil.isNotEmpty(value)) {
            throw new S247Exception(S247ErrorCodes.INVALID_PARAM);
        }
        return value;
    }

    public String getMonAgentKey() {
        return monAgentKey;
    }

    public String getAgentUniqueId() {
        return agentUniqueId;
    }

    public String getVersion() {
        return version;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHostname() {
        return hostname;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSubType() {
        return subType;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Long getUptime() {
        return uptime;
    }
}
