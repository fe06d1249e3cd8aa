/*
 * Prepares the agent side when the web application starts, in a fixed order: the agent folder, the
 * AGENT communication key, the caches, then the discovery thread and the file-count scheduler. The
 * caches are filled before the background work begins, so session checks against
 * agentKeyVsSessionId already see the stored agents.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentDiscoveryHandler;
import com.calvodex.opmanager.agent.AgentFileCountNotifier;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.File;
import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The start of the agent side: the home folders, the agent caches, the discovery thread and the
 * data-file watchdog.
 */
public class AgentServerStartup implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// mkdirs does nothing when the folder already exists, and its result is not checked.
		new File(PureUtils.rootDir + "agent").mkdirs();
		// the shared key that newly installed agents present, generated here when the home has none
		PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
		loadAgentCaches();
		AgentDiscoveryHandler.getInstance().start();
		AgentFileCountNotifier.startScheduler();
	}

	/** Fills the session-ID and zip-password caches from AgentObject. */
	public static void loadAgentCaches() {
		try {
			// A row with a null session ID or password is skipped for that cache only; if the
			// query fails, both caches stay empty and startup continues.
			for (Object[] agent : NmsUtil.relapi.executeQuery("SELECT AGENTKEY, AGENTSESSIONID, AGENTPASSWORD FROM AgentObject")) {
				String agentKey = agent[0].toString();
				if (agent[1] != null) {
					AgentConstants.agentKeyVsSessionId.put(agentKey, (String) agent[1]);
				}
				if (agent[2] != null) {
					ITOMCacheUtil.getInstance().put("AgentZipPassword", agentKey, agent[2]);
				}
			}
		} catch (SQLException e) {
			AgentLogger.printErr(1, "AgentServerStartup :: Unable to load the agent caches", e);
		}
	}
}
