/*
 * Filters agent messages by a numeric level that is read once at class load; Integer.getInteger
 * falls back to 3 when agent.log.level is missing or not a number. Example: with LOG_LEVEL 3,
 * printLog(4, ...) writes nothing and printLog(1, ...) is written. Upgrade messages go to
 * "agent.upgrade", which java.util.logging treats as a child of "agent", so by default they also
 * reach that logger's handlers.
 */
package com.calvodex.opmanager.agent.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent log. Level 1 is the most important, 4 the most detailed; a message above the level
 * set by the system property agent.log.level (3 by default) is not written.
 */
public class AgentLogger {

	public static final int LOG_LEVEL = Integer.getInteger("agent.log.level", 3);
	private static final Logger LOGGER = Logger.getLogger("agent");
	private static final Logger UPGRADE_LOGGER = Logger.getLogger("agent.upgrade");

	public static void printLog(int level, String message) {
		if (level <= LOG_LEVEL) {
			LOGGER.info(message);
		}
	}

	public static void printErr(int level, String message) {
		if (level <= LOG_LEVEL) {
			LOGGER.severe(message);
		}
	}

	/**
	 * The Throwable is attached to the log record, so its stack trace is written with the message.
	 */
	public static void printErr(int level, String message, Throwable error) {
		if (level <= LOG_LEVEL) {
			LOGGER.log(Level.SEVERE, message, error);
		}
	}

	public static void printUgrdLog(int level, String message) {
		if (level <= LOG_LEVEL) {
			UPGRADE_LOGGER.info(message);
		}
	}
}
