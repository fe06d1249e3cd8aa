/*
 * Holds process-wide agent caches and feature flags; the flags are read from system properties
 * once, when the class loads, so changing a property later has no effect.
 */
package com.calvodex.opmanager.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentConstants {

	public static final Map<String, String> agentKeyVsSessionId = new ConcurrentHashMap<>();
	public static final Map<String, String> agentKeyVsVersion = new ConcurrentHashMap<>();
	public static int agent_MAX_SCRIPT_MONITOR_COUNT = 10;

	// The flags below can be set at start with the system properties named.
	public static boolean isVMClonedAgentDetectionEnabled = flag("agent.vmCloneDetection", true);
	// Off: a partial IP/DNS match is considered as clone by default
	public static boolean isVMCloneWithPartitionDetailsUpdateAllowed = flag("agent.vmClonePartitionUpdate", false);
	public static boolean isAgentAccessProtectionEnabled = flag("agent.accessProtection", true);
	public static boolean isAgentFileCountMailAlert = flag("agent.fileCountMailAlert", true);

	/**
	 * Boolean.parseBoolean accepts only "true" in any case: -Dagent.accessProtection=yes turns
	 * that flag off, and an unset property falls back to the default.
	 */
	private static boolean flag(String property, boolean defaultValue) {
		return Boolean.parseBoolean(System.getProperty(property, String.valueOf(defaultValue)));
	}
}
