/*
 * Keeps instant alerts for the web client in a concurrent map keyed by alert key; adding an alert
 * under an existing key replaces the earlier one. Each addition is logged at level 1, so it is
 * written at any LOG_LEVEL of 1 or more.
 */
package com.calvodex.opmanager.server.info;

import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instant alerts that the web client shows.
 */
public class OpManagerInfoFetcher {

	private static OpManagerInfoFetcher opManagerInfoFetcher = null;
	private final Map<String, Map> instantAlerts = new ConcurrentHashMap<>();

	public static synchronized OpManagerInfoFetcher getInstance() {
		if (opManagerInfoFetcher == null) {
			opManagerInfoFetcher = new OpManagerInfoFetcher();
		}
		return opManagerInfoFetcher;
	}

	public void addInstantAlert(String alertKey, Map alertProps) {
		instantAlerts.put(alertKey, alertProps);
		AgentLogger.printLog(1, "OpManagerInfoFetcher :: Instant alert " + alertKey + " : " + alertProps);
	}

	public Map<String, Map> getInstantAlerts() {
		// Returns the live map rather than a copy, so callers see later additions and their
		// changes affect this store.
		return instantAlerts;
	}
}
