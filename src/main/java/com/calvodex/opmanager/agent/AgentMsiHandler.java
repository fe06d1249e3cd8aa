/*
 * Computes the SHA-256 of an agent file under the server's agent folder through a lazily created
 * singleton. The whole file is read into memory, and the result is always 64 lowercase hex
 * characters, since HexFormat.of() uses lowercase digits.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.nms.util.PureUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

public class AgentMsiHandler {

	private static AgentMsiHandler agentMsiHandler = null;

	public static synchronized AgentMsiHandler getInstance() {
		if (agentMsiHandler == null) {
			agentMsiHandler = new AgentMsiHandler();
		}
		return agentMsiHandler;
	}

	/** The SHA-256 checksum (hex) of the agent file under the server home's agent folder. */
	public String getExactFileChecksum(String fileName) throws IOException, GeneralSecurityException {
		byte[] content = Files.readAllBytes(Paths.get(PureUtils.rootDir + "agent", fileName));
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
	}
}
