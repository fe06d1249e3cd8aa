/*
 * Loads the shipped Windows and Linux agent versions once, when the singleton is built, and limits
 * how many agents upgrade at the same time through the shared upgradeVec. An agent keeps its slot
 * until removeUpgradeEntry or clearUpgradeInfo takes it out; AgentDetailsUtil.deleteAgentDetails
 * also removes it from the vector.
 */
package com.calvodex.opmanager.agent;

import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The agent versions this server ships (AgentVersions.properties) and the agents being upgraded.
 */
public class AgentUpgradeHandler {

	/** The keys of the agents being upgraded. */
	public static final Vector<String> upgradeVec = new Vector<>();
	private static final int MAX_PARALLEL_UPGRADES = 10;
	private static AgentUpgradeHandler agentUpgradeHandler = null;
	private final Properties versions = new Properties();

	public static synchronized AgentUpgradeHandler getInstance() {
		if (agentUpgradeHandler == null) {
			agentUpgradeHandler = new AgentUpgradeHandler();
		}
		return agentUpgradeHandler;
	}

	private AgentUpgradeHandler() {
		try (InputStream in = AgentUpgradeHandler.class.getResourceAsStream("/AgentVersions.properties")) {
			versions.load(in);
		} catch (IOException e) {
			AgentLogger.printErr(1, "AgentUpgradeHandler :: Unable to read the agent versions", e);
		}
	}

	public String getWinCentralVersion() {
		// Returns an empty string when the properties lack the key or could not be read.
		return versions.getProperty("windows.agent.version", "");
	}

	public String getLinCentralVersion() {
		return versions.getProperty("linux.agent.version", "");
	}

	/**
	 * Gives the agent an upgrade slot: true when it has one, false when all the slots are taken.
	 */
	public synchronized boolean checkForUpgrade(String agentKey, boolean force, boolean reupgrade) {
		// An agent that already holds a slot gets true again without counting against the limit.
		// Example: with 10 slots taken, an 11th agent is refused unless force is set, in which
		// case it is added and the vector grows to 11. reupgrade only appears in the log.
		if (!upgradeVec.contains(agentKey)) {
			if (!force && upgradeVec.size() >= MAX_PARALLEL_UPGRADES) {
				return false;
			}
			upgradeVec.add(agentKey);
		}
		AgentLogger.printUgrdLog(3, "AgentUpgradeHandler :: Upgrade slot given to agentKey : " + agentKey + " reupgrade : " + reupgrade);
		return true;
	}

	public void removeUpgradeEntry(String agentKey) {
		upgradeVec.remove(agentKey);
	}

	public void clearUpgradeInfo(String agentKey) {
		removeUpgradeEntry(agentKey);
	}
}
