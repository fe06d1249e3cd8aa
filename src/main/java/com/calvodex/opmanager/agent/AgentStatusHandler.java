/*
 * Marks an agent active in AgentObject whenever one of its contact events arrives.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

public class AgentStatusHandler {

	/** The STATUS of an agent that talks to the server; a new agent is added with it. */
	public static final int AGENT_ACTIVE = 5;

	/**
	 * Every event handled here (AGENT_UP, DEVICE_UP, REINSTALLED, AGENT_COMMUNICATED, DEVICE_REBOOTED,
	 * DEVICE_REBOOTED_ALERT) means the agent talks again.
	 */
	public static void updateAgentStatus(String agentKey, String event) {
		try {
			// The event does not change the outcome: every event sets STATUS to 5 and is only used
			// in the log. Failures are logged and swallowed, so callers never see them.
			NmsUtil.relapi.executeUpdate("UPDATE AgentObject SET STATUS = ? WHERE AGENTKEY = ?", AGENT_ACTIVE, agentKey);
			AgentLogger.printLog(3, "AgentStatusHandler :: " + event + " for agentKey : " + agentKey);
		} catch (Exception e) {
			AgentLogger.printErr(1, "AgentStatusHandler :: Unable to update the status for agentKey : " + agentKey + " event : " + event, e);
		}
	}
}
