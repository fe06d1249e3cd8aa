/*
 * Looks up and cleans agent data in the database for registration: finding an agent's device,
 * matching its inventory to existing devices, finding an agent by DNS name, deciding whether its
 * device is to be discovered, and deleting an agent together with its cached state. Lookups go
 * through AgentUtil.getValue or NmsUtil.relapi, and on failure they return null or an empty result
 * instead of throwing.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentDetailsUtil {

	/** The data collection poll interval of a Linux agent, in seconds. */
	private static final int ITOM_AGENT_POLL_INTERVAL = 300;

	/** The name of the device the agent is mapped to, or null. */
	public static String getDeviceNameForAgentKey(String agentKey) {
		// Joins the agent's mapping to ManagedObject; the result is null when the agent has no
		// mapping or the query fails.
		return (String) AgentUtil.getValue("SELECT mo.NAME FROM AgentVsMOMappings m JOIN ManagedObject mo ON mo.MOID = m.DEFAULTMAPPINGID "
				+ "WHERE m.AGENTID = ?", agentKey);
	}

	/** The names of the devices whose serial number, DNS name, host name or IP address is the agent's. */
	public static List<String> getMoNameForInventoryMatch(String serialNo, String dnsName, String hostName, String ipAddress) {
		// An empty serial number becomes null, and an SQL comparison with NULL is never true, so
		// an agent without a serial number matches only by name or IP.
		String serial = (serialNo == null || serialNo.isEmpty()) ? null : serialNo;
		List<String> devices = new ArrayList<>();
		try {
			// The DNS name and the host name are each tried against both DNSNAME and NAME, and
			// DISTINCT lists a device that matches on several columns only once. If the query
			// fails, the returned list is empty.
			for (Object[] row : NmsUtil.relapi.executeQuery("SELECT DISTINCT mo.NAME FROM ManagedObject mo JOIN TopoObject t ON t.NAME = mo.NAME "
					+ "LEFT JOIN OpManagerObject o ON o.NAME = mo.NAME LEFT JOIN SerialNoCustomField s ON s.NAME = mo.NAME "
					+ "WHERE o.SERIALNUMBER = ? OR s.SERIALNO = ? OR t.DNSNAME IN (?, ?) OR mo.NAME IN (?, ?) OR t.IPADDRESS = ?",
					serial, serial, dnsName, hostName, dnsName, hostName, ipAddress)) {
				devices.add((String) row[0]);
			}
		} catch (SQLException e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: Unable to match the inventory of agent " + dnsName, e);
		}
		return devices;
	}

	public static String getAgentSessionId(String agentKey) {
		return (String) AgentUtil.getAgentProperty(agentKey, "AGENTSESSIONID");
	}

	/** The key of the agent stored with that DNS name, or null. */
	public static String getAgentKeyForDnsName(String dnsName) {
		Object agentKey = AgentUtil.getValue("SELECT AGENTKEY FROM AgentObject WHERE FULLNAME = ?", dnsName);
		return agentKey == null ? null : agentKey.toString();
	}

	/** Deletes the agent's rows and takes it out of the agent caches. */
	public static void deleteAgentDetails(String agentKey) {
		try {
			// Each entry carries its table and key column, so one statement template fits tables
			// keyed by AGENTID or AGENTKEY; for example, the first builds DELETE FROM
			// AgentVsMOMappings WHERE AGENTID = ?. AgentObject is deleted last.
			for (String table : new String[] {"AgentVsMOMappings WHERE AGENTID", "MasterAgentDetails WHERE AGENTKEY", "AgentRequests WHERE AGENTKEY",
					"AgentObject WHERE AGENTKEY"}) {
				NmsUtil.relapi.executeUpdate("DELETE FROM " + table + " = ?", agentKey);
			}
			AgentLogger.printLog(3, "AgentDetailsUtil :: Agent details deleted for agentKey : " + agentKey);
		} catch (SQLException e) {
			AgentLogger.printErr(1, "AgentDetailsUtil :: Unable to delete the agent details for agentKey : " + agentKey, e);
		}
		// The caches are cleared even when a delete failed, so the in-memory state no longer shows
		// the agent.
		AgentConstants.agentKeyVsSessionId.remove(agentKey);
		AgentConstants.agentKeyVsVersion.remove(agentKey);
		AgentAvailabilityHandler.agentVsTimeMap.remove(agentKey);
		AgentUpgradeHandler.upgradeVec.remove(agentKey);
	}

	/**
	 * Decides whether the agent's device is to be discovered: the device of an earlier install
	 * ("<DNS>.agent") is discovered again (existDevName, reinstall); an agentless device with the
	 * agent's name or serial number, or a device with the agent's IP under another name
	 * (oldDNSName), is not.
	 */
	public static Map<String, String> allowAgentDevDiscovery(String dnsName, String ipAddress, String hostName, String ipAddressList, String serialNo) {
		Map<String, String> result = new HashMap<>();
		result.put("canProceedDiscover", "true");
		// Example: dnsName lin1.corp.local gives lin1.corp.local.agent.
		String agentDevName = dnsName + ".agent";
		if (AgentUtil.getValue("SELECT NAME FROM ManagedObject WHERE NAME = ?", agentDevName) != null) {
			result.put("existDevName", agentDevName);
			result.put("reinstall", "true");
		} else if (AgentUtil.getValue("SELECT NAME FROM TopoObject WHERE NAME IN (?, ?) OR DNSNAME IN (?, ?)", dnsName, hostName, dnsName, hostName) != null
				|| CustomFieldsDBUtil.getInstance().getMONameUsingSerialNo(serialNo) != null) {
			// A device already known by the agent's DNS or host name, or by its serial number,
			// blocks discovery without naming a device to reuse.
			result.put("canProceedDiscover", "false");
		} else {
			for (String ip : (ipAddress + "," + ipAddressList).replace(" ", "").split(",")) {
				Object oldDNSName = AgentUtil.getValue("SELECT NAME FROM TopoObject WHERE IPADDRESS = ?", ip);
				if (oldDNSName != null) {
					result.put("canProceedDiscover", "false");
					result.put("oldDNSName", oldDNSName.toString());
					break;
				}
			}
		}
		return result;
	}

	public static int getDataCollPollIntervalForItomAgent(String agentKey) {
		// The agent key does not affect the result: every agent gets 300 seconds.
		return ITOM_AGENT_POLL_INTERVAL;
	}
}
