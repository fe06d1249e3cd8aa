/*
 * Gathers helpers shared by the agent servlets: session checks against the cached session IDs,
 * request parsing and plain-text replies, AES/GCM encryption with the AGENT communication key,
 * single-value database lookups, queuing requests in AgentRequests, liveness from
 * AgentAvailabilityHandler, and agent counts. Most helpers are static; getRequestParameters and
 * flushResponse need the singleton. Failed lookups are logged and turned into null, while the
 * counting methods pass SQLException to the caller.
 */
package com.calvodex.opmanager.agent.utils;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.logger.AgentLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentUtil {

	public static boolean isLicenseLimitExceeds = false;
	/** The number of agents a licence allows; -1 until a licence says otherwise. */
	public static int currentLicenseCount = -1;
	/** An agent whose last contact is older than this is not alive. */
	private static final long AGENT_ALIVE_INTERVAL = TimeUnit.MINUTES.toMillis(10);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static AgentUtil agentUtil = null;

	public static synchronized AgentUtil getInstance() {
		if (agentUtil == null) {
			agentUtil = new AgentUtil();
		}
		return agentUtil;
	}

	/** Server time less the agent's, in ms; 0 when the agent sent no time. */
	public static String calculateTimeDiff(String timeStamp) {
		try {
			// Example: server time 1000000 and agent time 999400 give "600"; a null or non-numeric
			// timestamp gives "0", because Long.parseLong throws NumberFormatException for both.
			return String.valueOf(System.currentTimeMillis() - Long.parseLong(timeStamp));
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	public static String getAgentSessionId(HttpServletRequest req) {
		return req.getHeader("AGENT_SESSIONID");
	}

	public static boolean checkIfSessionIdExists(String sessionId, String agentKey) {
		// sessionId must be non-null, since equals is called on it; an agent missing from the
		// cache never matches, because equals(null) is false.
		return sessionId.equals(AgentConstants.agentKeyVsSessionId.get(agentKey));
	}

	public static void sendUnAuthorizedErrResponse(HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/** Every request parameter as a property; uttSec (the agent's up time in seconds) as a Long. */
	public Properties getRequestParameters(HttpServletRequest req) {
		Properties props = new Properties();
		for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
			// Only the first value of a repeated parameter is kept.
			props.setProperty(param.getKey(), param.getValue()[0]);
		}
		String upTime = props.getProperty("uttSec");
		if (upTime != null) {
			try {
				// Stored as a Long with put, so getProperty and stringPropertyNames no longer see
				// uttSec, and flushResponse leaves it out; read it with get. Example: " 42 "
				// becomes 42L, and "abc" removes the key.
				props.put("uttSec", Long.valueOf(upTime.trim()));
			} catch (NumberFormatException e) {
				props.remove("uttSec");
			}
		}
		return props;
	}

	/** AES/GCM with the AGENT communication key: the 12-byte IV, then the cipher text, in Base64. */
	public static String getAESEncryptStr(String plainText) throws GeneralSecurityException {
		if (plainText == null) {
			return null;
		}
		// The key is the first 16 bytes of the SHA-256 of the communication key, giving AES-128;
		// the receiver must derive the key the same way to decrypt.
		byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT").getBytes(StandardCharsets.UTF_8));
		byte[] iv = new byte[12];
		// A fresh random IV on every call makes equal plain texts encrypt to different outputs.
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyHash, 16), "AES"), new GCMParameterSpec(128, iv));
		// doFinal appends the 16-byte GCM tag, so a 5-byte text yields 12 + 5 + 16 = 33 bytes,
		// which Base64 encodes as 44 characters.
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
	}

	public static String AESDoubleEncryption(String plainText) throws GeneralSecurityException {
		// The inner Base64 output is encrypted again with a new IV; a null input stays null.
		return getAESEncryptStr(getAESEncryptStr(plainText));
	}

	/** Writes the properties as the response body, one KEY=VALUE a line. */
	public void flushResponse(HttpServletResponse response, Properties props) throws IOException {
		response.setContentType("text/plain");
		PrintWriter writer = response.getWriter();
		// The TreeSet sorts the keys, so {b=2, a=1} is written as a=1 then b=2; only entries whose
		// key and value are both Strings are written.
		for (String key : new TreeSet<>(props.stringPropertyNames())) {
			writer.println(key + "=" + props.getProperty(key));
		}
		writer.flush();
	}

	/** The first column of the query's first row, or null when there is none or the query fails. */
	public static Object getValue(String sql, Object... params) {
		try {
			List<Object[]> rows = NmsUtil.relapi.executeQuery(sql, params);
			return rows.isEmpty() ? null : rows.get(0)[0];
		} catch (SQLException e) {
			// Logged at level 4, which the default LOG_LEVEL of 3 drops, so failing lookups are
			// silent by default.
			AgentLogger.printErr(4, "AgentUtil :: Query failed : " + sql, e);
			return null;
		}
	}

	public static boolean isAgentDevice(String agentKey) {
		// Checks the database, while isAgentDeviceInCache checks only the session-ID cache.
		return agentKey != null && getValue("SELECT AGENTKEY FROM AgentObject WHERE AGENTKEY = ?", agentKey) != null;
	}

	public static boolean isAgentDeviceInCache(String agentKey) {
		return agentKey != null && AgentConstants.agentKeyVsSessionId.containsKey(agentKey);
	}

	/** The column of the agent's AgentObject row, or null. */
	public static Object getAgentProperty(String agentKey, String columnName) {
		// columnName becomes part of the SQL text, not a bound parameter, so it must be an
		// AgentObject column name.
		return getValue("SELECT " + columnName + " FROM AgentObject WHERE AGENTKEY = ?", agentKey);
	}

	/** Queues a request of the type for the agent. */
	public static void sendRequestType(String agentKey, String requestType) {
		try {
			NmsUtil.relapi.executeUpdate("INSERT INTO AgentRequests (AGENTKEY, REQTYPE) VALUES (?, ?)", agentKey, requestType);
			AgentLogger.printLog(3, "AgentUtil :: " + requestType + " request queued for agentKey : " + agentKey);
		} catch (SQLException e) {
			AgentLogger.printErr(1, "AgentUtil :: Unable to queue the " + requestType + " request for agentKey : " + agentKey, e);
		}
	}

	/** Queues a request of the type for the agents mapped to the device. */
	public static void sendRequestTypeForMoName(String moName, String requestType) {
		try {
			// A single INSERT ... SELECT queues the request for every agent mapped to the device,
			// and queues none when no agent is mapped.
			NmsUtil.relapi.executeUpdate("INSERT INTO AgentRequests (AGENTKEY, REQTYPE) SELECT m.AGENTID, ? FROM AgentVsMOMappings m "
					+ "JOIN ManagedObject mo ON mo.MOID = m.DEFAULTMAPPINGID WHERE mo.NAME = ?", requestType, moName);
		} catch (SQLException e) {
			AgentLogger.printErr(1, "AgentUtil :: Unable to queue the " + requestType + " request for device : " + moName, e);
		}
	}

	public static void sendDownLoadRequestForAgentKey(String agentKey) {
		sendRequestType(agentKey, "DOWNLOAD");
	}

	public static boolean isAgentAlive(String agentKey) {
		String lastContact = AgentAvailabilityHandler.agentVsTimeMap.get(agentKey);
		// Example: a contact 9 minutes ago is alive, and one exactly 10 minutes ago is not; an
		// agent with no recorded contact is never alive.
		return lastContact != null && System.currentTimeMillis() - Long.parseLong(lastContact) < AGENT_ALIVE_INTERVAL;
	}

	/** Converts bytes: type 0 (RAM) to MB, type 1 (disk) to GB. */
	public static long sizeConvertion(long size, int type) {
		// Integer division truncates: 536870912 bytes with type 0 gives 512 MB, and 1610612736
		// bytes with type 1 gives 1 GB. Any type other than 0 converts to GB.
		return type == 0 ? size / (1024L * 1024) : size / (1024L * 1024 * 1024);
	}

	public static String generateAgentAuthkey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		// 16 random bytes give a 32-character lowercase hex key.
		return HexFormat.of().formatHex(key);
	}

	public static boolean isManagedDevice(String moName) {
		// Only a Boolean TRUE counts; the null from a missing device or a failed query gives
		// false.
		return Boolean.TRUE.equals(getValue("SELECT MANAGED FROM ManagedObject WHERE NAME = ?", moName));
	}

	public static String getAgentsCount() throws SQLException {
		return String.valueOf(NmsUtil.relapi.executeQuery("SELECT COUNT(*) FROM AgentObject").get(0)[0]);
	}

	/** The number of agents whose STATUS is none of the given ones. */
	public static int getFilteredAgentsCount(int... excludedStatus) throws SQLException {
		Object[] params = Arrays.stream(excludedStatus).boxed().toArray();
		// Example: arguments 2 and 4 build STATUS NOT IN (?, ?), with the values bound in order.
		String sql = "SELECT COUNT(*) FROM AgentObject WHERE STATUS NOT IN (" + String.join(", ", Collections.nCopies(params.length, "?")) + ")";
		// Cast to Number, so any numeric type returned for COUNT(*) converts to int.
		return ((Number) NmsUtil.relapi.executeQuery(sql, params).get(0)[0]).intValue();
	}
}
