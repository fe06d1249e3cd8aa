/*
 * Drives agent registration end to end through RegisterAgentServlet configured with
 * ITOMAgentRegisterAgentImpl, then checks the AgentObject rows, the JSON answer and the in-memory
 * caches. Each test posts form parameters the way a Linux agent would: monAgentKey MEAGENT marks a
 * new install, and an existing agent key marks a returning agent. Stored rows are prepared and
 * read back with the inherited helpers agent, rows and value.
 */
package com.calvodex.itom.agent.servletImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentTestSupport;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.site24x7.plus.client.api.RegisterAgentServlet;

import java.io.StringWriter;

import javax.servlet.ServletConfig;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ITOMAgentRegisterAgentImplTest extends AgentTestSupport {

	/**
	 * The trailing dot of the domain is dropped in the stored full name, which becomes
	 * lin1.corp.local.
	 */
	private static final String LIN1 = "&hostname=lin1&domainName=corp.local.&ipAddress=10.0.0.7&timestamp=0&uptime=5000";

	private JSONObject post(String params) throws Exception {
		ServletConfig config = mock(ServletConfig.class);
		// The servlet reads its handler class from this init parameter, so the mock supplies
		// ITOMAgentRegisterAgentImpl's name.
		when(config.getInitParameter("handler")).thenReturn(ITOMAgentRegisterAgentImpl.class.getName());
		RegisterAgentServlet servlet = new RegisterAgentServlet();
		servlet.init(config);
		StringWriter body = new StringWriter();
		// The reply body is captured in the StringWriter and parsed as JSON.
		servlet.service(request(null, params), response(body));
		return new JSONObject(body.toString());
	}

	@Test
	void freshInstallAddsTheAgentAndAnswersItsConfiguration() throws Exception {
		JSONObject answer = post("monAgentKey=MEAGENT&agentUniqueId=7001&subType=Linux&version=" + LIN_VERSION + LIN1);

		Object[] agent = rows("SELECT FULLNAME, HOSTNAME, OS, AGENTSESSIONID, AGENTPASSWORD, STATUS FROM AgentObject WHERE AGENTKEY = 7001").get(0);
		assertEquals("lin1.corp.local", agent[0]);
		assertEquals("lin1", agent[1]);
		assertEquals("Linux", agent[2]);
		// A new agent's key is its agentUniqueId, 7001, and the session and zip keys in the answer
		// are the ones stored in AgentObject.
		assertEquals("7001", answer.getString("agentKey"));
		assertEquals(7001L, answer.getLong("monitorId"));
		assertEquals(agent[3], answer.getString("sessionKey"));
		assertEquals(agent[4], answer.getString("zKey"));
		assertEquals(300, answer.getInt("pollInterval"));
		assertFalse(answer.getBoolean("uptimeMonitor"));
		assertFalse(answer.getBoolean("reInstall"));
		assertEquals("1", answer.getJSONObject("settings").getString("it_automation"));
		assertEquals(agent[3], AgentConstants.agentKeyVsSessionId.get("7001"));
		assertEquals(agent[4], ITOMCacheUtil.getInstance().get("AgentZipPassword", "7001"));
		// The version is cached with its dots removed: for example, 1.2.3 would be cached as 123.
		assertEquals(LIN_VERSION.replace(".", ""), AgentConstants.agentKeyVsVersion.get("7001"));
	}

	@Test
	void theOperatingSystemAndNamesComeFromTheRequest() throws Exception {
		// Each subType maps to a stored OS name, and an unmapped one such as HP-UX is stored as
		// Unknown.
		String[][] cases = {{"SunOS", "Solaris"}, {"AIX", "IBM AIX"}, {"FreeBSD", "Linux FreeBSD"}, {"OSX", "Mac OS"}, {"HP-UX", "Unknown"}};
		for (int i = 0; i < cases.length; i++) {
			post("monAgentKey=MEAGENT&agentUniqueId=" + (7100 + i) + "&hostname=unix" + i + ".corp.local&domainName=corp.local&ipAddress=10.0.1." + i
					+ "&timestamp=0&uptime=5&subType=" + cases[i][0] + "&version=" + LIN_VERSION);
			Object[] agent = rows("SELECT OS, HOSTNAME, FULLNAME FROM AgentObject WHERE AGENTKEY = ?", 7100 + i).get(0);
			assertEquals(cases[i][1], agent[0]);
			// A hostname that already ends with the domain is split into the short host name and
			// kept as the full name, without the domain being appended again.
			assertEquals("unix" + i, agent[1]);
			assertEquals("unix" + i + ".corp.local", agent[2]);
		}
	}

	@Test
	void anAgentStoredUnderTheSameDnsNameIsReplaced() throws Exception {
		agent(7001, "lin1", "lin1.corp.local", 1, -1);
		// The second agent's stored name carries the domain twice, yet a request whose hostname
		// already includes the domain still counts as a reinstall of it.
		agent(7002, "lin2", "lin2.corp.local.corp.local", 1, -1);
		assertTrue(post("monAgentKey=MEAGENT&agentUniqueId=7003&version=" + LIN_VERSION + LIN1).getBoolean("reInstall"));
		assertTrue(post("monAgentKey=MEAGENT&agentUniqueId=7004&hostname=lin2.corp.local&domainName=corp.local&ipAddress=10.0.0.8&timestamp=0&uptime=5&version="
				+ LIN_VERSION).getBoolean("reInstall"));

		assertEquals(2, rows("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY IN (7003, 7004)").size());
		assertTrue(rows("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY IN (7001, 7002)").isEmpty());
		// Only the lin1 reinstall is checked in the audit trail.
		assertEquals(1L, value("SELECT COUNT(*) FROM AuditTrail WHERE DESCRIPTION = 'Agent reinstalled on lin1.corp.local'"));
	}

	@Test
	void anExistingAgentIsUpdatedAndKeepsItsKeysAfterARestart() throws Exception {
		agent(7001, "lin1", "lin1.corp.local", 1, -1);
		NmsUtil.relapi.executeUpdate("UPDATE AgentObject SET STATUS = 2 WHERE AGENTKEY = 7001");
		AgentUpgradeHandler.upgradeVec.add("7001");
		// The returning agent is found by monAgentKey 7001.
		JSONObject answer = post("monAgentKey=7001&agentUniqueId=7001&subType=FreeBSD&version=" + LIN_VERSION + LIN1);

		assertEquals("7001", answer.getString("agentKey"));
		assertEquals("session-7001", answer.getString("sessionKey"));
		assertEquals("zip-7001", answer.getString("zKey"));
		assertEquals("Linux FreeBSD", value("SELECT OS FROM AgentObject WHERE AGENTKEY = 7001"));
		// Registration sets STATUS back from 2 to 5 (AgentStatusHandler.AGENT_ACTIVE) and frees
		// the upgrade slot, while the agent keeps its stored session and zip keys.
		assertEquals(5, value("SELECT STATUS FROM AgentObject WHERE AGENTKEY = 7001"));
		assertFalse(AgentUpgradeHandler.upgradeVec.contains("7001"));
		assertEquals(1, rows("SELECT AGENTKEY FROM AgentObject").size());
	}

	@Test
	void anIdleAgentFromAnotherHostIsAClone() throws Exception {
		agent(7001, "lin1", "lin1.corp.local", 1, -1);
		// The same key sent from another host, lin9, gets a new agent key, and the first agent's
		// row is kept, giving two rows.
		JSONObject answer = post("monAgentKey=7001&agentUniqueId=7001&version=" + LIN_VERSION + LIN1.replace("lin1", "lin9"));

		assertNotEquals("7001", answer.getString("agentKey"));
		assertEquals("lin9.corp.local", value("SELECT FULLNAME FROM AgentObject WHERE AGENTKEY = ?", answer.getString("agentKey")));
		assertEquals(2, rows("SELECT AGENTKEY FROM AgentObject").size());
	}

	@Test
	void wrongRequestsAreAnsweredWithTheirErrorCode() throws Exception {
		agent(7001, "lin1", "lin1.corp.local", 1, -1);
		// Each call breaks one rule: an unsupported version, an unknown monAgentKey, a missing
		// hostname, and an empty uptime for a returning agent.
		assertEquals("INVALID_AGENT_VERSION", post("monAgentKey=MEAGENT&agentUniqueId=7002&version=13.0.1" + LIN1).getString("error"));
		assertEquals("INVALID_USER", post("monAgentKey=4242&agentUniqueId=7002&version=" + LIN_VERSION + LIN1).getString("error"));
		assertEquals("INVALID_PARAM", post("monAgentKey=MEAGENT&agentUniqueId=7002&version=" + LIN_VERSION + LIN1.replace("hostname=lin1", "x=")).getString("error"));
		assertEquals("INVALID_PARAM", post("monAgentKey=7001&agentUniqueId=7001&version=" + LIN_VERSION + LIN1.replace("uptime=5000", "uptime=")).getString("error"));
		// None of the rejected requests stores agent 7002.
		assertNull(value("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY = 7002"));
	}
}
