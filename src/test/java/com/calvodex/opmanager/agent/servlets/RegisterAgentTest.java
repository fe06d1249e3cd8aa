/*
 * Drives the RegisterAgent servlet end to end: a first registration, a second agent on the same
 * DNS name replacing the first, and status changes on re-registration as logged by the status
 * handler. It also covers credential checks and what an agent's version decides: upgrade, retry or
 * termination. Answers are read from the KEY=VALUE body, refusals from the headers set on the
 * mocked response, and results from the stored rows.
 */
package com.calvodex.opmanager.agent.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentDiscoveryHandler;
import com.calvodex.opmanager.agent.AgentTestSupport;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.utils.AgentSecurityUtil;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class RegisterAgentTest extends AgentTestSupport {

	private static final String WIN1 = "&monagentDNS=win1.corp.local&monagentID=win1&IpAddress=10.0.0.5&osName=Windows&serialNo=SN-1";
	/**
	 * A new writer per test instance, shared by the post calls; it must stay empty whenever a
	 * request is refused.
	 */
	private final StringWriter body = new StringWriter();

	private HttpServletResponse post(String sessionId, String params) throws Exception {
		HttpServletResponse response = response(body);
		new RegisterAgent().doPost(request(sessionId, params), response);
		return response;
	}

	@Test
	void freshRegistrationStoresTheAgentAndAnswersItsKeys() throws Exception {
		// tracetcp.exe's SHA-256, in hex, must come back encrypted as TT_CS.
		for (String file : new String[] {"FileOPM.vbs", "FolderOPM.vbs", "tracetcp.exe"}) {
			Files.writeString(Path.of(PureUtils.rootDir, "agent", file), file);
		}
		// The agent's clock runs 60 s behind, so TIMEDIFF must be at least 60000.
		long agentTime = System.currentTimeMillis() - 60000;
		// ramSize 8589934592 bytes is queued as 8192 MB, and diskSize 536870912000 bytes as 500
		// GB.
		Properties answer = registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5001&agentVersion=" + WIN_VERSION + WIN1
				+ "&timeStamp=" + agentTime + "&ramSize=8589934592&diskSize=536870912000");

		assertEquals("success", answer.getProperty("STATUS"));
		assertEquals("0", answer.getProperty("ERROR_CODE"));
		assertEquals("FALSE", answer.getProperty("INITIATE_AGENT_UPGRADE"));
		assertEquals("5001", answer.getProperty("AGENT_KEY"));
		assertEquals("5", answer.getProperty("MAX_NP_MONITOR_COUNT"));
		assertEquals("10", answer.getProperty("MAX_SCRIPT_MONITOR_COUNT"));
		assertTrue(Long.parseLong(answer.getProperty("TIMEDIFF")) >= 60000);
		assertEquals(AgentSecurityUtil.getAgentUID(), answer.getProperty("AGENT_UID"));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("tracetcp.exe".getBytes())), decrypt(answer.getProperty("TT_CS")));
		// A fresh agent is stored with STATUS 5 and TYPE 1. Its session and password come back
		// encrypted, the password twice.
		Object[] agent = rows("SELECT STATUS, TYPE, AGENTSESSIONID, AGENTPASSWORD, AGENT_VERSION, FULLNAME FROM AgentObject WHERE AGENTKEY = 5001").get(0);
		assertEquals(5, agent[0]);
		assertEquals(1, agent[1]);
		assertEquals(agent[2], decrypt(answer.getProperty("AGENT_SESSIONID")));
		assertEquals(agent[3], decrypt(decrypt(answer.getProperty("FileID"))));
		assertEquals(WIN_VERSION, agent[4]);
		// The agent stays unmapped until discovery handles the queued device.
		assertEquals(-1L, value("SELECT DEFAULTMAPPINGID FROM AgentVsMOMappings WHERE AGENTID = 5001"));
		assertEquals("Agent installed on win1.corp.local", value("SELECT DESCRIPTION FROM AuditTrail WHERE DESCRIPTION LIKE 'Agent%'"));
		Properties queued = AgentDiscoveryHandler.collectedDevice.peek();
		assertEquals("5001", queued.getProperty("agentUniqueID"));
		assertEquals("8192", queued.getProperty("ramSize"));
		assertEquals("500", queued.getProperty("diskSize"));
	}

	@Test
	void secondAgentOnTheSameDnsNameReplacesTheOld() throws Exception {
		// A second ID on the same DNS name replaces the first agent. Only 5002 remains, and the
		// change is audited as a reinstall.
		registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5001&timeStamp=0&agentVersion=" + WIN_VERSION + WIN1);
		assertEquals("5002", registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5002&timeStamp=0&agentVersion=" + WIN_VERSION + WIN1).getProperty("AGENT_KEY"));

		assertEquals(1, rows("SELECT AGENTKEY FROM AgentObject").size());
		assertEquals(5002L, value("SELECT AGENTKEY FROM AgentObject"));
		assertEquals(1L, value("SELECT COUNT(*) FROM AuditTrail WHERE DESCRIPTION = 'Agent reinstalled on win1.corp.local'"));
	}

	@Test
	void reRegistrationUpdatesTheAgentAndMovesItsStatus() throws Exception {
		agent(5001, "win1", "win1.corp.local", 1, -1);
		// Columns are the stored status, the uptime in seconds and the expected log. Stored 1
		// gives REINSTALLED, 2 gives DEVICE_UP, 3 and 6 give AGENT_UP, and 4 gives
		// AGENT_COMMUNICATED. Status 5 with uptime 180 gives DEVICE_REBOOTED, and status 2 with
		// uptime 100 gives DEVICE_REBOOTED_ALERT. Every case ends at status 5.
		String[][] cases = {{"1", "500", "REINSTALLED"}, {"2", "500", "DEVICE_UP"}, {"3", "500", "AGENT_UP"}, {"6", "500", "AGENT_UP"},
				{"4", "500", "AGENT_COMMUNICATED"}, {"5", "180", "DEVICE_REBOOTED for"}, {"2", "100", "DEVICE_REBOOTED_ALERT"}};
		for (String[] statusCase : cases) {
			NmsUtil.relapi.executeUpdate("UPDATE AgentObject SET STATUS = ? WHERE AGENTKEY = 5001", Integer.valueOf(statusCase[0]));
			// Emptied so the agent is never taken as already alive.
			AgentAvailabilityHandler.agentVsTimeMap.clear();
			LOG.clear();
			// isMasterAgent=YES adds a MasterAgentDetails row; after seven registrations there is
			// still one. The osName sent here replaces the one in WIN1.
			Properties answer = registerWindowsAgent("session-5001", "monagentKey=5001&agentUniqueID=5001&timeStamp=0&osName=Windows 11&isMasterAgent=YES&uttSec="
					+ statusCase[1] + "&agentVersion=" + WIN_VERSION + WIN1.replace("&osName=Windows", ""));
			assertEquals("success", answer.getProperty("STATUS"));
			assertTrue(logged(statusCase[2] + " for agentKey : 5001") || logged(statusCase[2] + " agentKey : 5001"), statusCase[2]);
			assertEquals(5, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = 5001"));
		}
		assertEquals("Windows 11", value("SELECT OS FROM AgentObject WHERE AGENTKEY = 5001"));
		assertEquals(1L, value("SELECT COUNT(*) FROM MasterAgentDetails WHERE AGENTKEY = 5001"));

		LOG.clear();
		AgentAvailabilityHandler.agentVsTimeMap.clear();
		// The agent is already at status 5 with a long uptime, so the status handler logs nothing.
		registerWindowsAgent("session-5001", "monagentKey=5001&agentUniqueID=5001&timeStamp=0&uttSec=500&agentVersion=" + WIN_VERSION + WIN1);
		assertFalse(logged("AgentStatusHandler"), "an active agent keeps its status");
	}

	@Test
	void missingOrWrongCredentialsAreRefused() throws Exception {
		// The four cases are no session header, an empty header, an empty key and no key at all.
		// Each sets the failure headers and writes no body.
		for (String[] missing : new String[][] {{null, "monagentKey=OPMAGENT"}, {"", "monagentKey=OPMAGENT"}, {AGENT_KEY, "monagentKey="}, {AGENT_KEY, "timeStamp=0"}}) {
			HttpServletResponse response = post(missing[0], missing[1]);
			verify(response).setHeader("STATUS", "failure");
			verify(response).setHeader("errorCode", "Parameters are Invalid");
			assertEquals("", body.toString());
		}
		agent(5001, "win1", "win1.corp.local", 1, -1);
		// Three refusals: an unknown communication key, a stored key sent with the communication
		// key instead of its session, and 5001's session sent with key 5002.
		verify(post("wrong-key", "monagentKey=OPMAGENT&agentUniqueID=5002&agentVersion=" + WIN_VERSION)).sendError(401);
		verify(post(AGENT_KEY, "monagentKey=5001&agentVersion=" + WIN_VERSION)).sendError(401);
		verify(post("session-5001", "monagentKey=5002&agentVersion=" + WIN_VERSION)).sendError(401);
		assertEquals("", body.toString());
	}

	@Test
	void oldAgentsAreUpgradedOrStopped() throws Exception {
		agent(5001, "win1", "win1.corp.local", 1, -1);
		// 13.0.100 is older than the server's version. A known agent re-registering under OPMAGENT
		// with its ID gets its stored keys, the upgrade flag and a place in upgradeVec.
		Properties answer = registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5001&agentVersion=13.0.100&timeStamp=0" + WIN1);
		assertEquals("success", answer.getProperty("STATUS"));
		assertEquals("TRUE", answer.getProperty("INITIATE_AGENT_UPGRADE"));
		assertEquals("5001", answer.getProperty("AGENT_KEY"));
		assertEquals("session-5001", decrypt(answer.getProperty("AGENT_SESSIONID")));
		assertEquals("zip-5001", decrypt(decrypt(answer.getProperty("FileID"))));
		assertTrue(AgentUpgradeHandler.upgradeVec.contains("5001"));
		assertTrue(logged("AGENT_UP for agentKey : 5001"));

		agent(5002, "win2", "win2.corp.local", 1, -1);
		// This fills upgradeVec to ten entries, and at that size the next old agent gets RETRY
		// without being added.
		for (int i = AgentUpgradeHandler.upgradeVec.size(); i < 10; i++) {
			AgentUpgradeHandler.upgradeVec.add("busy" + i);
		}
		answer = registerWindowsAgent("session-5002", "monagentKey=5002&agentVersion=13.0.100");
		assertEquals("RETRY", answer.getProperty("ERROR_CODE"));
		assertFalse(AgentUpgradeHandler.upgradeVec.contains("5002"));

		// An unknown ID with an old version is told to terminate and keeps the key OPMAGENT.
		answer = registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5003&agentVersion=13.0.100");
		assertEquals("failure", answer.getProperty("STATUS"));
		assertEquals("TERMINATE_AGENT", answer.getProperty("ERROR_CODE"));
		assertEquals("OPMAGENT", answer.getProperty("AGENT_KEY"));
	}

	@Test
	void registrationAfterTheUpgradeKeepsTheAgentsKeys() throws Exception {
		agent(5001, "win1", "win1.corp.local", 1, -1);
		AgentUpgradeHandler.getInstance().checkForUpgrade("5001", false, true);
		// After the upgrade, registering with the current version returns the same keys, removes
		// 5001 from upgradeVec, queues DOWNLOAD and audits an upgrade. No agent row is added.
		Properties answer = registerWindowsAgent(AGENT_KEY, "monagentKey=OPMAGENT&agentUniqueID=5001&timeStamp=0&agentVersion=" + WIN_VERSION + WIN1);

		assertEquals("success", answer.getProperty("STATUS"));
		assertEquals("5001", answer.getProperty("AGENT_KEY"));
		assertEquals("session-5001", decrypt(answer.getProperty("AGENT_SESSIONID")));
		assertEquals("zip-5001", decrypt(decrypt(answer.getProperty("FileID"))));
		assertFalse(AgentUpgradeHandler.upgradeVec.contains("5001"));
		assertEquals("DOWNLOAD", value("SELECT REQTYPE FROM AgentRequests WHERE AGENTKEY = 5001"));
		assertEquals("Agent upgraded on win1.corp.local", value("SELECT DESCRIPTION FROM AuditTrail"));
		assertEquals(1, rows("SELECT AGENTKEY FROM AgentObject").size());
	}

	@Test
	void onlyAnOlderVersionNeedsTheUpgrade() {
		RegisterAgentImpl impl = RegisterAgentImpl.getInstance();
		// Only the older version returns true; the current version, 13.1.120 and a string that is
		// not a version all return false.
		assertTrue(impl.checkAgentVersion("13.0.100"));
		assertFalse(impl.checkAgentVersion(WIN_VERSION));
		assertFalse(impl.checkAgentVersion("13.1.120"));
		assertFalse(impl.checkAgentVersion("not.a.version"));
	}
}
