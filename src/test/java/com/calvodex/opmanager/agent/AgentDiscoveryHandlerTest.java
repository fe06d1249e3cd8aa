/*
 * Tests how a registering agent gets its device. A new agent's device is queued in
 * AgentDiscoveryHandler.collectedDevice and only created, with its graphs, when
 * discoverCollectedDevices drains that queue. RegisterAgentImpl.addAgentObject maps an agent to an
 * existing device found by DNS name, IP address, IP list or serial number. updateAgentProps lets a
 * monitoring agent answer its pending requests and change its device's address and serial number.
 * Each test starts from the tables, caches and log that cleanState empties.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AgentDiscoveryHandlerTest extends AgentTestSupport {

	/**
	 * A first registration: the key is the placeholder OPMAGENT and the version is the server's
	 * own Windows version, so no upgrade is asked for. Each call appends its own ID, DNS name and
	 * address.
	 */
	private static final String NEW_AGENT = "monagentKey=OPMAGENT&timeStamp=0&agentVersion=" + WIN_VERSION;

	/**
	 * Parses the fields the way the servlet does. The request has no session header, so
	 * RegisterAgentImpl can be called directly without going through the servlet's credential
	 * check.
	 */
	private static Properties agentProps(String params) {
		return AgentUtil.getInstance().getRequestParameters(request(null, params));
	}

	@Test
	void newAgentsDeviceIsAddedWithItsGraphsAndMapped() throws Exception {
		// Each row holds the agent ID, the category it sends and the category its device should
		// get. Per the third row, a category of Router ends as Unknown.
		String[][] cases = {{"5001", "Workstation", "Desktop"}, {"5002", "Server", "Server"}, {"5003", "Router", "Unknown"}};
		for (String[] agent : cases) {
			registerWindowsAgent(AGENT_KEY, NEW_AGENT + "&agentUniqueID=" + agent[0] + "&monagentDNS=win" + agent[0] + "&IpAddress=10.0.0." + agent[0].charAt(3)
					+ "&category=" + agent[1]);
			// Registration only queues the device, so discovery runs inside the loop and each
			// agent's device exists before the query reads it.
			AgentDiscoveryHandler.getInstance().discoverCollectedDevices();
			Object[] device = rows("SELECT mo.MOID, t.IPADDRESS, o.CATEGORY FROM ManagedObject mo JOIN TopoObject t ON t.NAME = mo.NAME "
					+ "JOIN OpManagerObject o ON o.NAME = mo.NAME WHERE mo.NAME = ?", "win" + agent[0] + ".agent").get(0);
			assertEquals("10.0.0." + agent[0].charAt(3), device[1]);
			assertEquals(agent[2], device[2]);
			assertEquals(device[0], value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = ?", agent[0]));
			// Discovery moves the agent to TYPE 3, the type the other tests give a monitoring
			// agent. A fresh registration stores TYPE 1.
			assertEquals(3, value("SELECT TYPE FROM AgentObject WHERE AGENTKEY = ?", agent[0]));
		}
		// Graphs are checked on the first agent only: 23 rows, with disk utilization polled every
		// 60.
		assertEquals(23L, value("SELECT COUNT(*) FROM DeviceGraphs WHERE NAME = 'win5001.agent'"));
		assertEquals(60, value("SELECT TIMEINTERVAL FROM DeviceGraphs WHERE NAME = 'win5001.agent' AND GRAPHNAME = 'WMI-DiskUtilization'"));

		// The same agent comes back with its stored session ID and numeric key instead of
		// OPMAGENT, so the existing-agent branch runs and logs the device name.
		registerWindowsAgent((String) value("SELECT AGENTSESSIONID FROM AgentObject WHERE AGENTKEY = 5001"),
				"monagentKey=5001&agentUniqueID=5001&timeStamp=0&monagentDNS=win5001&IpAddress=10.0.0.1&agentVersion=" + WIN_VERSION);
		assertTrue(logged("Existing Agent Case for agentKey : 5001 agentDNS : win5001 devMoName : win5001.agent"));
	}

	@Test
	void newAgentIsMappedToTheDeviceItIsFoundAs() throws Exception {
		String[] requests = {"&monagentDNS=win1.corp.local&IpAddress=10.9.9.9", "&monagentDNS=other&IpAddress=10.0.0.5",
				"&monagentDNS=other&IpAddress=10.9.9.9&ipAddressList=10.8.8.8, 10.0.0.5", "&monagentDNS=other&IpAddress=10.9.9.9&serialNo=SN-CF"};
		for (String request : requests) {
			// The state is cleared per request because every run adds agent 5001 again.
			cleanState();
			long moid = device("win1.corp.local", "10.0.0.5", "win1.corp.local", null);
			NmsUtil.relapi.executeUpdate("INSERT INTO SerialNoCustomField (NAME, SERIALNO) VALUES ('win1.corp.local', 'SN-CF')");
			assertTrue(RegisterAgentImpl.getInstance().addAgentObject(agentProps("agentUniqueID=5001&timeDiff=0" + request)));
			assertEquals(moid, value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = 5001"), request);
		}
		// A short host name is not matched against the full DNS name, and an empty name matches
		// nothing. Both agents stay unmapped with -1.
		String[] unrelatedNames = {"win1", ""};
		for (int i = 0; i < unrelatedNames.length; i++) {
			assertTrue(RegisterAgentImpl.getInstance().addAgentObject(agentProps("agentUniqueID=500" + (i + 2) + "&timeDiff=0&IpAddress=10.7.7.7&monagentDNS=" + unrelatedNames[i])));
			assertEquals(-1L, value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = ?", 5002 + i), unrelatedNames[i]);
		}
		// Every lookup must have given its pooled connection back.
		assertEquals(0, NmsUtil.relapi.getConnectionPool().getActiveConnections());
	}

	@Test
	void knownDevicesAreNotDiscoveredAgainButTheAgentsOwnIs() throws Exception {
		// The agent's IP already belongs to a device under another name, so no discovery is queued
		// for it.
		device("router", "10.0.0.5", "router.corp.local", null);
		registerWindowsAgent(AGENT_KEY, NEW_AGENT + "&agentUniqueID=5001&monagentDNS=win1.corp.local&IpAddress=10.0.0.5");
		assertTrue(logged("Device with same IP Address already exists as device router - Skipped NetworkDiscovery for Device::win1.corp.local"));
		// The agent's DNS name already exists without ".agent", so it counts as an agentless
		// device and is skipped even though its IP differs.
		device("win2.corp.local", "10.0.0.6", "win2.corp.local", null);
		registerWindowsAgent(AGENT_KEY, NEW_AGENT + "&agentUniqueID=5002&monagentDNS=win2.corp.local&IpAddress=10.0.0.7");
		assertTrue(logged("Device Already Exists as an Agentless Device - Skipped NetworkDiscovery for Device::win2.corp.local"));
		assertTrue(AgentDiscoveryHandler.collectedDevice.isEmpty());

		// A device already named as an agent device (DNS name plus ".agent") is queued with
		// existDevName. Discovery then maps agent 5003 to it and records a reinstall instead of
		// creating a device.
		long moid = device("win3.corp.local.agent", "10.0.0.8", "win3.corp.local.agent", null);
		registerWindowsAgent(AGENT_KEY, NEW_AGENT + "&agentUniqueID=5003&monagentDNS=win3.corp.local&IpAddress=10.0.0.8");
		assertEquals("win3.corp.local.agent", AgentDiscoveryHandler.collectedDevice.peek().getProperty("existDevName"));
		AgentDiscoveryHandler.getInstance().discoverCollectedDevices();
		assertEquals(moid, value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = 5003"));
		assertEquals(3, value("SELECT TYPE FROM AgentObject WHERE AGENTKEY = 5003"));
		assertEquals(1L, value("SELECT COUNT(*) FROM AuditTrail WHERE DESCRIPTION = 'Agent reinstalled on win3.corp.local'"));
	}

	@Test
	void monitoringAgentsUpdateRediscoversOrUpdatesItsDevice() throws Exception {
		// Agent 5001 is of type 3 and mapped to a device with serial SN-1. Two requests are then
		// queued for it.
		agent(5001, "win1", "win1.corp.local", 3, device("win1.corp.local.agent", "10.0.0.5", "win1.corp.local", "SN-1"));
		AgentUtil.sendRequestType("5001", "REDISCOVER_DEVICE");
		AgentUtil.sendRequestType("5001", "REFRESH_DEVICE");
		RegisterAgentImpl impl = RegisterAgentImpl.getInstance();
		String agent = "monagentKey=5001&agentUniqueID=5001";
		// The rediscover answer carries that request's REQID, so only that row is removed and the
		// refresh request stays.
		impl.updateAgentProps("5001", agentProps(agent + "&agentDiscoverType=REDISCOVER_DEVICE&reDiscoverId="
				+ value("SELECT REQID FROM AgentRequests WHERE REQTYPE = 'REDISCOVER_DEVICE'")));
		assertEquals("REFRESH_DEVICE", value("SELECT REQTYPE FROM AgentRequests"));
		// The refresh answer has no ID but still clears its request. Each answer queues the
		// device, and the head of the queue names the existing device.
		impl.updateAgentProps("5001", agentProps(agent + "&agentDiscoverType=REFRESH_DEVICE"));
		assertTrue(rows("SELECT REQID FROM AgentRequests").isEmpty());
		assertEquals(2, AgentDiscoveryHandler.collectedDevice.size());
		assertEquals("win1.corp.local.agent", AgentDiscoveryHandler.collectedDevice.peek().getProperty("existDevName"));

		// A plain update rewrites the device's IP and serial. With the ITOMLinuxAgent flag no
		// request is added, while the same update without it queues DOWNLOAD.
		impl.updateAgentProps("5001", agentProps(agent + "&IpAddress=10.0.0.9&serialNo=SN-9&ITOMLinuxAgent=true"));
		assertEquals("10.0.0.9", value("SELECT IPADDRESS FROM TopoObject"));
		assertEquals("SN-9", value("SELECT SERIALNUMBER FROM OpManagerObject"));
		assertTrue(rows("SELECT REQID FROM AgentRequests").isEmpty());
		impl.updateAgentProps("5001", agentProps(agent + "&IpAddress=10.0.0.9"));
		assertEquals("DOWNLOAD", value("SELECT REQTYPE FROM AgentRequests"));

		// Once the device is unmanaged, the update changes neither the IP nor the request count,
		// which stays at 1.
		NmsUtil.relapi.executeUpdate("UPDATE ManagedObject SET MANAGED = FALSE");
		impl.updateAgentProps("5001", agentProps(agent + "&IpAddress=10.0.0.1"));
		assertEquals("10.0.0.9", value("SELECT IPADDRESS FROM TopoObject"));
		assertEquals(1, rows("SELECT REQID FROM AgentRequests").size());
	}
}
