/*
 * Keeps a process-wide count of agent requests, incremented atomically so concurrent request
 * threads never lose an increment.
 */
package com.calvodex.itom.agent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the requests of the Linux agents.
 */
public class ITOMAgentRequestProcessor {

	private static final AtomicLong requestCount = new AtomicLong();

	public static void incrementReqCount() {
		requestCount.incrementAndGet();
	}
}
