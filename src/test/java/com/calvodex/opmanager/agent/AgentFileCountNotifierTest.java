/*
 * Calls the private static checkAndNotifyAgentFilesFlood by reflection and watches three effects:
 * an "Agent File Alert" in the instant-alert map, mail caught by GreenMail's test SMTP server, and
 * agent log lines. File counts in the received and extracted agent data folders decide whether
 * there is a flood, and only agents of status 5 make them count. The notifier's static
 * fileFloodedCount and lastMailSentTime carry over between calls, so each test resets them first.
 */
package com.calvodex.opmanager.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class AgentFileCountNotifierTest extends AgentTestSupport {

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);
	private static final Path ZIP_DIR = Path.of(PureUtils.rootDir, "agent", "data", "received");
	private static final Path TXT_DIR = Path.of(PureUtils.rootDir, "agent", "data", "extracted", "data");
	/**
	 * The shared alert map the check writes into. check() clears it before each run, so a result
	 * only reflects that run.
	 */
	private static final Map<String, Map> ALERTS = OpManagerInfoFetcher.getInstance().getInstantAlerts();

	@BeforeEach
	void resetWatchdog() throws Exception {
		for (String name : new String[] {"fileFloodedCount", "lastMailSentTime"}) {
			Field field = AgentFileCountNotifier.class.getDeclaredField(name);
			field.setAccessible(true);
			// The boxed type must match each field, a long for lastMailSentTime and an int for
			// fileFloodedCount, or Field.set throws.
			field.set(null, name.startsWith("last") ? (Object) 0L : (Object) 0);
		}
		ALERTS.clear();
		// Without this file no mail can be sent, so only tests that write it get mail.
		Files.deleteIfExists(Path.of(PureUtils.rootDir, "conf", "mailserver.properties"));
		Files.createDirectories(ZIP_DIR);
		Files.createDirectories(TXT_DIR);
		// These agents have statuses 3, 1 and 7; the first test shows that with only them, files
		// raise no alert.
		NmsUtil.relapi.executeUpdate("INSERT INTO AgentObject (STATUS) VALUES (3), (1), (7)");
	}

	private static boolean check() throws Exception {
		ALERTS.clear();
		Method method = AgentFileCountNotifier.class.getDeclaredMethod("checkAndNotifyAgentFilesFlood");
		method.setAccessible(true);
		// The receiver is null because the method is static.
		method.invoke(null);
		return ALERTS.containsKey("Agent File Alert");
	}

	private static void files(Path dir, int count, long ageHours) throws Exception {
		for (int i = 0; i < count; i++) {
			Path file = Files.createFile(dir.resolve(ageHours + "-" + i));
			// Moves the modification time ageHours into the past; 25 hours puts a file outside the
			// recent window.
			file.toFile().setLastModified(System.currentTimeMillis() - ageHours * 3600000L);
		}
	}

	private static void floodedAgent(String mailSettings) throws Exception {
		NmsUtil.relapi.executeUpdate("INSERT INTO AgentObject (STATUS) VALUES (5)");
		files(ZIP_DIR, 3, 0);
		Files.createDirectories(Path.of(PureUtils.rootDir, "conf"));
		// Port 3025 is the SMTP port of ServerSetupTest, so mail goes to the GreenMail server.
		Files.writeString(Path.of(PureUtils.rootDir, "conf", "mailserver.properties"), "host=localhost\nport=3025\nfromemailid=nms@example.com\n" + mailSettings);
	}

	@Test
	void onlyValidAgentsAndRecentFilesCount() throws Exception {
		// Five fresh zip files raise nothing until an agent of status 5 exists.
		files(ZIP_DIR, 5, 0);
		assertEquals(false, check());
		NmsUtil.relapi.executeUpdate("INSERT INTO AgentObject (STATUS) VALUES (5)");
		assertTrue(check());
		assertTrue(ALERTS.get("Agent File Alert").get("data").toString().contains("piling up"));
		// 61 fresh extracted files flood even though the zips left are 25 hours old. Deleting only
		// "0-0" leaves 60 and the alert stops, so more than 60 are needed.
		files(TXT_DIR, 61, 0);
		Files.list(ZIP_DIR).forEach(file -> file.toFile().delete());
		files(ZIP_DIR, 3, 25);
		assertTrue(check());
		Files.list(TXT_DIR).filter(file -> file.toString().endsWith("-0")).forEach(file -> file.toFile().delete());
		assertEquals(false, check());
		// This brings the folder to 20000 files, and at that size the old ones are counted too.
		files(TXT_DIR, 20000 - 60, 25);
		assertTrue(check(), "from 20000 files on, old ones count too");
	}

	@Test
	void theThirdFloodedRunMailsThenOnceADay() throws Exception {
		floodedAgent("toEmailIDs=ops@example.com,dba@example.com\nadminEmailIDs=admin@example.com");
		// Mail goes out on the third flooded run to both to-addresses, which is two messages; runs
		// 4 to 6 send nothing more within the day. The admin address is not used while
		// to-addresses exist.
		for (int run = 1; run <= 6; run++) {
			assertTrue(check());
			assertEquals(run < 3 ? 0 : 2, smtp.getReceivedMessages().length, "run " + run);
		}
		assertEquals("Agent data files are not being processed", smtp.getReceivedMessages()[0].getSubject());
	}

	@Test
	void aNormalRunResetsTheCountAndAdminsGetTheMail() throws Exception {
		// A blank toEmailIDs falls back to the admin address. The run with no zip files resets the
		// count, so two more floods are needed before the third one mails.
		floodedAgent("toEmailIDs= \nadminEmailIDs=admin@example.com");
		check();
		check();
		Files.list(ZIP_DIR).forEach(file -> file.toFile().delete());
		assertEquals(false, check());
		files(ZIP_DIR, 3, 0);
		check();
		check();
		assertEquals(0, smtp.getReceivedMessages().length);
		check();
		assertEquals("admin@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	void withoutMailSettingsOrRecipientsNoMailIsSent() throws Exception {
		// The properties file has no recipients, so this is logged. The reset then deletes the
		// file, and the missing-settings message appears instead.
		floodedAgent("");
		for (int run = 0; run < 3; run++) {
			check();
		}
		assertTrue(logged("No recipient mail IDs found"));
		resetWatchdog();
		for (int run = 0; run < 3; run++) {
			check();
		}
		assertTrue(logged("Mail server property is Missing"));
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
