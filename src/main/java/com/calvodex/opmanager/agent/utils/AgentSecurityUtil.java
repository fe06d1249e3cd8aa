/*
 * Generates the server's agent UID once, persists it, and caches it in a static field, so later
 * calls do not touch the disk.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.UUID;

public class AgentSecurityUtil {

	private static String agentUID = null;

	/** The server's UID for its agents, generated once and kept in conf/agent.properties. */
	public static synchronized String getAgentUID() {
		// Synchronized, so two first callers cannot generate and store two different UIDs.
		if (agentUID == null) {
			File file = new File(PureUtils.rootDir + "conf", "agent.properties");
			Properties settings = new Properties();
			try {
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						settings.load(in);
					}
				}
				// Settings already in the file are loaded first, so writing the new UID keeps
				// them.
				if (settings.getProperty("agent.uid") == null) {
					settings.setProperty("agent.uid", UUID.randomUUID().toString());
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						settings.store(out, "Agent settings");
					}
				}
			} catch (IOException e) {
				// agentUID stays null after an I/O failure, so the next call tries again.
				throw new UncheckedIOException(e);
			}
			agentUID = settings.getProperty("agent.uid");
		}
		return agentUID;
	}
}
