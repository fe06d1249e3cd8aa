/*
 * Writes agent registration messages to the "itom.agent" logger, filtered by
 * AgentLogger.LOG_LEVEL, so one system property sets the threshold for both agent logs.
 */
package com.calvodex.itom.agent.logger;

import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.util.logging.Logger;

/**
 * The log of the Linux agents' registration, at the levels of AgentLogger.
 */
public class ITOMAgentLogger {

	private static final Logger LOGGER = Logger.getLogger("itom.agent");

	public static void printLog(int level, String message) {
		if (level <= AgentLogger.LOG_LEVEL) {
			LOGGER.info(message);
		}
	}

	/**
	 * Logs at SEVERE but takes no Throwable, so only the message text is recorded.
	 */
	public static void printErr(int level, String message) {
		if (level <= AgentLogger.LOG_LEVEL) {
			LOGGER.severe(message);
		}
	}
}
