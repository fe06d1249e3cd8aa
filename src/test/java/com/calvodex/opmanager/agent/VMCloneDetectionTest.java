/*
 * Checks how a known agent key that registers again is classified: asked to retry, updated in
 * place, or treated as a clone that gets a new key. Monitoring agents (type 3) are judged by
 * serial number, IP, DNS name and whether agentVsTimeMap shows them alive. Idle agents (type 1)
 * are judged by host name and liveness, and Linux agents go through
 * ITOMAgentRegisterAgentImpl.isMonitorAdded. Every detection is appended to a clone log that
 * rotates by size.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImpl;
import com.me.opmanager.server.cache.DeviceCache;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler.MonitorConfig;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class VMCloneDetectionTest extends AgentTestSupport {

	/**
	 * This file lives under the agent folder, so cleanState removes it.
	 */
	private static final Path CLONE_LOG = Path.of(PureUtils.rootDir, "agent", "MonAgentCloneVMEntries_0.txt");

	/** A monitoring-type agent 5001 on the device win1 (10.0.0.5, win1.corp.local, the serial number). */
	private long monitoringAgent(String serialNo) throws Exception {
		// Cleans the state itself because it is called once per case.
		cleanState();
		long moid = device("win1.corp.local.agent", "10.0.0.5", "win1.corp.local", serialNo);
		agent(5001, "win1", "win1.corp.local", 3, moid);
		return moid;
	}

	/** What doRegister makes of agent 5001's request: RETRY, CLONE (a new key) or UPDATE. */
	private String register(boolean alive, String host, String serialNo, String ip, String dns) {
		if (alive) {
			// A current timestamp marks the agent alive. Without one the map is empty after
			// cleanState, so the agent counts as not alive.
			AgentAvailabilityHandler.agentVsTimeMap.put("5001", String.valueOf(System.currentTimeMillis()));
		}
		Properties props = new Properties();
		props.putAll(Map.of("monagentKey", "5001", "agentUniqueID", "5001", "agentVersion", WIN_VERSION, "timeDiff", "0", "monagentID", host,
				"serialNo", serialNo, "IpAddress", ip, "monagentDNS", dns));
		Properties details = RegisterAgentImpl.getInstance().doRegister(props);
		// A retry answer wins. Otherwise keeping key 5001 means the stored agent was updated, and
		// any other key means a clone.
		return details.containsKey("RETRY_REQUIRED") ? "RETRY" : "5001".equals(details.getProperty("agentKey")) ? "UPDATE" : "CLONE";
	}

	@Test
	void monitoringTypeAgentIsTreatedBySerialNumberLifeAndAddress() throws Exception {
		String[][] cases = {{"true", "SN-1", "10.0.0.5", "win1.corp.local", "RETRY"}, {"false", "SN-1", "10.9.9.9", "win9.corp.local", "UPDATE"},
				{"true", "SN-2", "10.0.0.5", "win9.corp.local", "RETRY"}, {"true", "SN-2", "10.9.9.9", "win1.corp.local", "RETRY"},
				{"true", "SN-2", "10.9.9.9", "win9.corp.local", "CLONE"}, {"false", "SN-2", "10.0.0.5", "win1.corp.local", "UPDATE"},
				{"false", "SN-2", "10.9.9.9", "win9.corp.local", "CLONE"}, {"false", "SN-2", "10.0.0.5", "win9.corp.local", "CLONE"}};
		for (String[] registration : cases) {
			monitoringAgent("SN-1");
			assertEquals(registration[4], register(Boolean.parseBoolean(registration[0]), "win1", registration[1], registration[2], registration[3]),
					String.join(" ", registration));
		}
		monitoringAgent(null);
		// The device has no serial of its own, but the custom-field serial SN-CF counts. An alive
		// agent with that serial therefore retries despite another IP and DNS name.
		NmsUtil.relapi.executeUpdate("INSERT INTO SerialNoCustomField (NAME, SERIALNO) VALUES ('win1.corp.local.agent', 'SN-CF')");
		assertEquals("RETRY", register(true, "win1", "SN-CF", "10.9.9.9", "win9.corp.local"));

		monitoringAgent("SN-1");
		AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed = true;
		// With the partition flag set, the case that was CLONE (not alive, SN-2, same IP, other
		// DNS) becomes UPDATE.
		assertEquals("UPDATE", register(false, "win1", "SN-2", "10.0.0.5", "win9.corp.local"));
	}

	@Test
	void agentWithoutItsDeviceRetriesAndRefreshes() throws Exception {
		// Mapped to -1, the agent gets RETRY. Mapped to a ManagedObject that has no TopoObject
		// row, it gets RETRY again, and each time a REFRESH_DEVICE request is queued, hence 2.
		agent(5001, "win1", "win1.corp.local", 3, -1);
		assertEquals("RETRY", register(false, "win1", "SN-1", "10.0.0.5", "win1.corp.local"));
		NmsUtil.relapi.executeUpdate("INSERT INTO ManagedObject (NAME) VALUES ('bare')");
		NmsUtil.relapi.executeUpdate("UPDATE AgentVsMOMappings SET DEFAULTMAPPINGID = (SELECT MOID FROM ManagedObject WHERE NAME = 'bare')");
		assertEquals("RETRY", register(false, "win1", "SN-1", "10.0.0.5", "win1.corp.local"));
		assertEquals(2L, value("SELECT COUNT(*) FROM AgentRequests WHERE AGENTKEY = 5001 AND REQTYPE = 'REFRESH_DEVICE'"));
	}

	@Test
	void idleTypeAgentIsTreatedByHostNameAndLife() throws Exception {
		// Not alive under the same host name gives UPDATE. Being alive, or coming with another
		// host name, gives CLONE, and the clone log keeps the stored host name.
		String[][] cases = {{"false", "win1", "UPDATE"}, {"true", "win1", "CLONE"}, {"false", "win9", "CLONE"}};
		for (String[] registration : cases) {
			cleanState();
			agent(5001, "win1", "win1.corp.local", 1, -1);
			assertEquals(registration[2], register(Boolean.parseBoolean(registration[0]), registration[1], "SN-1", "10.0.0.5", "win1.corp.local"));
		}
		assertTrue(Files.readString(CLONE_LOG).contains("HostName=win1"));
	}

	@Test
	void cloneGetsANewKeyWithTheOriginalsKeysAndRefreshesDevicesOfTheSameInventory() throws Exception {
		String cloneRequest = "monagentKey=5001&agentUniqueID=5001&timeStamp=0&monagentDNS=win9.corp.local&monagentID=win9&IpAddress=10.9.9.9&serialNo=SN-9"
				+ "&agentVersion=" + WIN_VERSION;
		for (boolean partitionUpdate : new boolean[] {false, true}) {
			monitoringAgent("SN-1");
			agent(6001, "win7", "win7.corp.local", 3, device("win7.corp.local.agent", "10.9.9.9", "win7.corp.local", "SN-7"));
			AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed = partitionUpdate;
			AgentAvailabilityHandler.agentVsTimeMap.put("5001", String.valueOf(System.currentTimeMillis()));
			Properties answer = registerWindowsAgent("session-5001", cloneRequest);

			assertEquals("REFRESH_DEVICE", value("SELECT REQTYPE FROM AgentRequests WHERE AGENTKEY = 6001"));
			if (partitionUpdate) {
				assertEquals("RETRY", answer.getProperty("ERROR_CODE"));
				assertEquals(2, rows("SELECT AGENTKEY FROM AgentObject").size());
			} else {
				String cloneKey = answer.getProperty("AGENT_KEY");
				assertNotEquals("5001", cloneKey);
				assertEquals("success", answer.getProperty("STATUS"));
				assertEquals("session-5001", decrypt(answer.getProperty("AGENT_SESSIONID")));
				// FileID is encrypted twice, so it is decrypted twice.
				assertEquals("zip-5001", decrypt(decrypt(answer.getProperty("FileID"))));
				assertEquals("session-5001", value("SELECT AGENTSESSIONID FROM AgentObject WHERE AGENTKEY = ?", cloneKey));
				assertTrue(Files.readString(CLONE_LOG).contains("Clone VM found for agentkey : 5001"));
			}
		}
	}

	private Long isMonitorAdded(String params) throws S247Exception {
		// The Linux agent sends lower-case field names. The call returns the matched agent key, or
		// null when the request counts as a new agent.
		return new ITOMAgentRegisterAgentImpl().isMonitorAdded(new RaInput(request(null, "monAgentKey=7001&agentUniqueId=7001&timestamp=0&uptime=5&version="
				+ LIN_VERSION + "&domainName=corp.local" + params)), new MonitorConfig());
	}

	@Test
	void linuxAgentIsTreatedByHostNameOrBySerialNumberAndAddress() throws Exception {
		agent(7001, "lin1", "lin1.corp.local", 1, -1);
		// An idle agent is matched by host name, whether the stored HOSTNAME is the short name or
		// the short name plus domainName.
		assertEquals(7001L, isMonitorAdded("&hostname=lin1&ipAddress=10.0.0.7"));
		assertNull(isMonitorAdded("&hostname=lin9&ipAddress=10.0.0.7"));
		NmsUtil.relapi.executeUpdate("UPDATE AgentObject SET HOSTNAME = 'lin1.corp.local'");
		assertEquals(7001L, isMonitorAdded("&hostname=lin1&ipAddress=10.0.0.7"));
		assertNull(isMonitorAdded("&hostname=lin9&ipAddress=10.0.0.7"));

		cleanState();
		long moid = device("lin1.agent", "10.0.0.7", "lin1.corp.local", "LSN");
		agent(7001, "lin1", "lin1.corp.local", 3, moid);
		// Serial plus IP matches even under host lin9. A matching serial with another IP gives
		// null. With another serial, a match needs both the IP and the host name.
		String[][] cases = {{"LSN", "10.0.0.7", "lin9", "7001"}, {"LSN", "10.9.9.9", "lin9", null}, {"XSN", "10.0.0.7", "lin1", "7001"},
				{"XSN", "10.9.9.9", "lin9", null}, {"XSN", "10.0.0.7", "lin9", null}};
		for (String[] registration : cases) {
			Long expected = registration[3] == null ? null : Long.valueOf(registration[3]);
			assertEquals(expected, isMonitorAdded("&serialNo=" + registration[0] + "&ipAddress=" + registration[1] + "&hostname=" + registration[2]),
					String.join(" ", registration[0], registration[1], registration[2]));
		}
		// After the device's DNSNAME is changed, host lin1 still resolves to 7001, and with the
		// partition flag so does host lin9.
		NmsUtil.relapi.executeUpdate("UPDATE TopoObject SET DNSNAME = 'lin1.corp.local.corp.local'");
		assertEquals(7001L, isMonitorAdded("&serialNo=XSN&ipAddress=10.0.0.7&hostname=lin1"));
		AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed = true;
		assertEquals(7001L, isMonitorAdded("&serialNo=XSN&ipAddress=10.0.0.7&hostname=lin9"));

		NmsUtil.relapi.executeUpdate("DELETE FROM TopoObject");
		// Without the TopoObject row the device lookup fails, and isMonitorAdded throws
		// INVALID_PARAM instead of returning null.
		S247Exception noCache = assertThrows(S247Exception.class, () -> isMonitorAdded("&hostname=lin1&ipAddress=10.0.0.7"));
		assertEquals(S247ErrorCodes.INVALID_PARAM, noCache.getErrorCode());
	}

	@Test
	void everyDetectionIsLoggedAndTheLogRotatesPast10MB() throws Exception {
		Properties linuxAgent = new Properties();
		linuxAgent.putAll(Map.of("monagentKey", "7001", "monagentDNS", "lin1.corp.local", "IpAddress", "10.0.0.7", "serialNo", ""));
		// The second argument carries whichever stored details are known: a device cache here,
		// only the stored host below.
		RegisterAgentImpl.getInstance().logVMCloneDetails(linuxAgent, Map.of("agentdeviceCache", new DeviceCache("lin1.agent", 1, "10.0.0.7", "lin1", null)));
		List<String> lines = Files.readAllLines(CLONE_LOG);
		assertEquals(1, lines.size());
		// Each line starts with a bracketed date and time and names the key and device details.
		assertTrue(lines.get(0).matches("\\[\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\] :: Clone VM found for agentkey : 7001 .*DeviceName=lin1.agent.*"));

		// The file is one byte over 10 MB. The next write moves it unchanged to _1 and starts a
		// new _0 holding one line.
		Files.write(CLONE_LOG, new byte[10 * 1024 * 1024 + 1]);
		RegisterAgentImpl.getInstance().logVMCloneDetails(linuxAgent, Map.of("agentHostInDB", "lin1"));
		assertEquals(10 * 1024 * 1024 + 1, Files.size(CLONE_LOG.resolveSibling("MonAgentCloneVMEntries_1.txt")));
		assertEquals(1, Files.readAllLines(CLONE_LOG).size());
	}
}
