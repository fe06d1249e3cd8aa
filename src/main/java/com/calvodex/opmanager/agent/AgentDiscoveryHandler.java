/*
 * Runs one daemon thread that waits for agent devices queued by registration and maps each agent
 * to a managed device. A producer must add the Properties to collectedDevice, then set
 * deviceAvailableToDiscover and notify waitForDevices while holding that lock. The thread clears
 * the flag and drains the whole queue outside the lock, so several queued devices are handled in
 * one pass and producers are not blocked meanwhile. Each device either reuses an existing
 * ManagedObject found by name or is added, and then the agent's mapping and TYPE are updated.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Discovers the devices of registered agents: the registration queues the agent's properties in
 * collectedDevice and notifies waitForDevices; the thread adds the device and maps the agent to it.
 */
public class AgentDiscoveryHandler implements Runnable {

	public static final Queue<Properties> collectedDevice = new ConcurrentLinkedQueue<>();
	public static volatile boolean deviceAvailableToDiscover = false;
	public static final Object waitForDevices = new Object();
	/** The TYPE of an agent that monitors its device. */
	public static final int MONITORING_AGENT_TYPE = 3;
	private static AgentDiscoveryHandler agentDiscoveryHandler = null;

	public static synchronized AgentDiscoveryHandler getInstance() {
		if (agentDiscoveryHandler == null) {
			agentDiscoveryHandler = new AgentDiscoveryHandler();
		}
		return agentDiscoveryHandler;
	}

	public void start() {
		Thread thread = new Thread(this, "AgentDiscoveryHandler");
		// Daemon, so the waiting thread does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (waitForDevices) {
					// The flag is re-checked in a loop, so a spurious wakeup keeps waiting and a
					// notify sent before the thread began waiting is not lost.
					while (!deviceAvailableToDiscover) {
						waitForDevices.wait();
					}
					// Cleared before draining, so a device queued after the drain's last poll sets
					// it again and triggers another pass.
					deviceAvailableToDiscover = false;
				}
				discoverCollectedDevices();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status; an interrupt ends the discovery thread for good.
			Thread.currentThread().interrupt();
		}
	}

	/** Adds each queued device (or takes its existDevName) and maps the agent to it. */
	public void discoverCollectedDevices() {
		Properties deviceProps;
		while ((deviceProps = collectedDevice.poll()) != null) {
			String agentKey = deviceProps.getProperty("agentUniqueID");
			try {
				String existDevName = deviceProps.getProperty("existDevName");
				Object moid = existDevName != null ? AgentUtil.getValue("SELECT MOID FROM ManagedObject WHERE NAME = ?", existDevName)
						: RegisterAgentImpl.getInstance().addDevice(deviceProps);
				// A null MOID, whether the named device was not found or could not be added,
				// leaves the agent unmapped and moves on to the next device.
				if (moid == null) {
					AgentLogger.printLog(1, "AgentDiscoveryHandler :: Device not added for agentKey : " + agentKey);
					continue;
				}
				NmsUtil.relapi.executeUpdate("UPDATE AgentVsMOMappings SET DEFAULTMAPPINGID = ? WHERE AGENTID = ?", moid, agentKey);
				NmsUtil.relapi.executeUpdate("UPDATE AgentObject SET TYPE = ? WHERE AGENTKEY = ?", MONITORING_AGENT_TYPE, agentKey);
				AgentLogger.printLog(3, "AgentDiscoveryHandler :: agentKey : " + agentKey + " mapped to device MOID : " + moid);
			} catch (Exception e) {
				AgentLogger.printErr(1, "AgentDiscoveryHandler :: Discovery failed for agentKey : " + agentKey, e);
			}
		}
	}
}
