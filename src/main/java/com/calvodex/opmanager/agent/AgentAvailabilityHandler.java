/*
 * Shares each agent's last contact time across request threads; isAgentAlive parses these strings
 * as epoch milliseconds.
 */
package com.calvodex.opmanager.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAvailabilityHandler {

	/** Agent key -> the time of its last contact (ms, as String). */
	public static final Map<String, String> agentVsTimeMap = new ConcurrentHashMap<>();
}
