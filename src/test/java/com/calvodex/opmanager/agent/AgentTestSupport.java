/*
 * Empties the agent tables, static caches and agent folder before every test. Mockito requests and
 * responses let tests call the RegisterAgent servlet directly. A handler on the "agent" logger
 * keeps every message so logged() can search them. Other helpers insert devices and agents, read
 * single values, and undo the AES-GCM encryption of answer fields.
 */
package com.calvodex.opmanager.agent;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.servlets.AgentServerStartup;
import com.calvodex.opmanager.agent.servlets.RegisterAgent;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;

/** Clean tables and caches before each test, requests as the agents send them, and the answers. */
public abstract class AgentTestSupport {

	/**
	 * These are the versions the server expects, so registrations that send them are not asked to
	 * upgrade.
	 */
	protected static final String WIN_VERSION = AgentUpgradeHandler.getInstance().getWinCentralVersion();
	protected static final String LIN_VERSION = AgentUpgradeHandler.getInstance().getLinCentralVersion();
	/**
	 * New agents send this communication key as their session header, and decrypt derives its key
	 * from it.
	 */
	protected static final String AGENT_KEY = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");

	/** The messages of the agent log. */
	protected static final List<String> LOG = new CopyOnWriteArrayList<>();

	/**
	 * Kept in a static field because java.util.logging holds loggers only weakly; a collected
	 * logger would take the handler with it.
	 */
	private static final Logger AGENT_LOG = Logger.getLogger("agent");

	static {
		AGENT_LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only the raw message is kept, so placeholders are not filled in and tests match
				// on literal text.
				LOG.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	protected static boolean logged(String part) {
		return LOG.stream().anyMatch(message -> message.contains(part));
	}

	@BeforeEach
	protected void cleanState() throws Exception {
		LOG.clear();
		for (String table : new String[] {"AgentObject", "AgentVsMOMappings", "MasterAgentDetails", "AgentRequests", "ManagedObject",
				"TopoObject", "OpManagerObject", "SerialNoCustomField", "DeviceGraphs", "AuditTrail"}) {
			NmsUtil.relapi.executeUpdate("DELETE FROM " + table);
		}
		// Static caches outlive a test, so they are cleared along with the tables that feed them.
		AgentConstants.agentKeyVsSessionId.clear();
		AgentConstants.agentKeyVsVersion.clear();
		AgentAvailabilityHandler.agentVsTimeMap.clear();
		AgentUpgradeHandler.upgradeVec.clear();
		AgentDiscoveryHandler.collectedDevice.clear();
		// Some tests turn this flag on, and it would change clone detection in later tests.
		AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed = false;
		Path agentDir = Path.of(PureUtils.rootDir, "agent");
		if (Files.exists(agentDir)) {
			// Reverse order deletes files before their folders. The folder is then recreated for
			// the files the code writes.
			Files.walk(agentDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		agentDir.toFile().mkdirs();
	}

	/** "k=v&k=v" as request parameters, with the AGENT_SESSIONID header. */
	protected static HttpServletRequest request(String sessionId, String params) {
		Map<String, String[]> map = new HashMap<>();
		for (String param : params.split("&")) {
			String[] pair = param.split("=", 2);
			map.put(pair[0], new String[] {pair.length > 1 ? pair[1] : ""});
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameterMap()).thenReturn(map);
		// getParameter answers from the same map and returns null for absent names, as a servlet
		// request does.
		when(req.getParameter(anyString())).thenAnswer(call -> map.containsKey(call.getArgument(0)) ? map.get(call.getArgument(0))[0] : null);
		when(req.getHeader("AGENT_SESSIONID")).thenReturn(sessionId);
		when(req.getRemoteAddr()).thenReturn("127.0.0.1");
		when(req.getMethod()).thenReturn("POST");
		return req;
	}

	protected static HttpServletResponse response(StringWriter body) throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		return response;
	}

	protected static Properties keyValues(StringWriter body) throws Exception {
		Properties props = new Properties();
		// The servlet answers one KEY=VALUE per line, which Properties reads directly.
		props.load(new StringReader(body.toString()));
		return props;
	}

	/** The KEY=VALUE answer of /RegisterAgent. */
	protected static Properties registerWindowsAgent(String sessionId, String params) throws Exception {
		StringWriter body = new StringWriter();
		// Runs doPost without a servlet container. Only the stubbed request methods return real
		// values.
		new RegisterAgent().doPost(request(sessionId, params), response(body));
		return keyValues(body);
	}

	protected static List<Object[]> rows(String sql, Object... params) throws Exception {
		return NmsUtil.relapi.executeQuery(sql, params);
	}

	protected static Object value(String sql, Object... params) throws Exception {
		List<Object[]> rows = rows(sql, params);
		// Returns the first column of the first row, or null when the query finds nothing.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** A device in the topology tables. */
	protected static long device(String name, String ip, String dnsName, String serialNo) throws Exception {
		NmsUtil.relapi.executeUpdate("INSERT INTO ManagedObject (NAME) VALUES (?)", name);
		NmsUtil.relapi.executeUpdate("INSERT INTO TopoObject (NAME, IPADDRESS, DNSNAME) VALUES (?, ?, ?)", name, ip, dnsName);
		NmsUtil.relapi.executeUpdate("INSERT INTO OpManagerObject (NAME, SERIALNUMBER) VALUES (?, ?)", name, serialNo);
		// The MOID is generated by the table. It is read as a Number so any integer type the
		// driver returns works.
		return ((Number) value("SELECT MOID FROM ManagedObject WHERE NAME = ?", name)).longValue();
	}

	/** A stored agent of the TYPE, mapped to the device (-1: none), with its caches as the start fills them. */
	protected static void agent(long agentKey, String host, String dnsName, int type, long moid) throws Exception {
		// Status 5 with the session "session-<key>" and password "zip-<key>", the values the tests
		// later expect decrypt to return.
		NmsUtil.relapi.executeUpdate("INSERT INTO AgentObject (AGENTKEY, HOSTNAME, FULLNAME, STATUS, TYPE, AGENTSESSIONID, AGENTPASSWORD, AGENT_VERSION) "
				+ "VALUES (?, ?, ?, 5, ?, ?, ?, ?)", agentKey, host, dnsName, type, "session-" + agentKey, "zip-" + agentKey, WIN_VERSION);
		NmsUtil.relapi.executeUpdate("INSERT INTO AgentVsMOMappings (AGENTID, DEFAULTMAPPINGID) VALUES (?, ?)", agentKey, moid);
		// Reloads the caches from the tables as server start does, so the handlers see the rows
		// just inserted.
		AgentServerStartup.loadAgentCaches();
	}

	protected static String decrypt(String cipherText) throws Exception {
		byte[] data = Base64.getDecoder().decode(cipherText);
		// The AES-128 key is the first 16 bytes of the SHA-256 of AGENT_KEY. The data is a 12-byte
		// IV followed by ciphertext with a 128-bit tag.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(AGENT_KEY.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
