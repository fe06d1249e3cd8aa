/*
 * Counts agent requests and removes rows from the AgentRequests table, either one request once the
 * agent has acted on it or all of an agent's requests of the given types.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agents' requests: their count, and the pending requests for agents (AgentRequests).
 */
public class AgentRequestHandler {

	private static final AtomicLong requestCount = new AtomicLong();
	private static AgentRequestHandler agentRequestHandler = null;

	public static synchronized AgentRequestHandler getInstance() {
		if (agentRequestHandler == null) {
			agentRequestHandler = new AgentRequestHandler();
		}
		return agentRequestHandler;
	}

	public static void incrementReqCount() {
		requestCount.incrementAndGet();
	}

	/** The agent has acted on the request: it is deleted. */
	public void setAndDeleteAgentRequest(String requestId, String requestType) throws SQLException {
		// executeUpdate returns the number of affected rows, so the log shows 0 when no request
		// with that ID and type existed; no error is raised.
		int deleted = NmsUtil.relapi.executeUpdate("DELETE FROM AgentRequests WHERE REQID = ? AND REQTYPE = ?", requestId, requestType);
		AgentLogger.printLog(3, "AgentRequestHandler :: " + deleted + " " + requestType + " request deleted for requestId : " + requestId);
	}

	public void deleteAgentRequestsForReqType(String[] requestTypes, String agentKey) throws SQLException {
		// One DELETE per type: an empty array deletes nothing, and an SQLException stops the loop,
		// so later types stay undeleted.
		for (String requestType : requestTypes) {
			NmsUtil.relapi.executeUpdate("DELETE FROM AgentRequests WHERE AGENTKEY = ? AND REQTYPE = ?", agentKey, requestType);
		}
	}
}
