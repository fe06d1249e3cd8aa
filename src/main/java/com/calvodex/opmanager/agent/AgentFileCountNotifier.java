/*
 * Watches two agent data directories for a build-up of files and raises alerts when the build-up
 * outgrows the number of active agents. startScheduler runs checkAndNotifyAgentFilesFlood every 20
 * minutes after a 120-minute delay. Each run first stores the agent count in validAgentCount, then
 * populateFileCounts uses that count to set the zip and txt counters, and the check compares those
 * counters with per-agent limits. Every flooded run pushes an instant notification. When mail
 * alerts are enabled, three flooded runs in a row trigger a mail, sent at most once per 24 hours,
 * with fileFloodedCount and lastMailSentTime carried across runs.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AgentFileCountNotifier {

	/**
	 * Zip and txt counts minus files older than NOTIFIER_FILE_AGE_LIMIT; populateFileCounts writes
	 * them and the check reads them in the same run.
	 */
	private static volatile int currentValidZipCount = 0;
	private static volatile int currentValidTxtCount = 0;
	/**
	 * Set at the start of each check and read by populateFileCounts for its scan thresholds, so it
	 * must be assigned before that call.
	 */
	private static volatile int validAgentCount = 0;
	/**
	 * Zero means no mail attempt yet, so the first 24-hour window test passes at once because the
	 * current time minus zero far exceeds the interval.
	 */
	private static volatile long lastMailSentTime = 0L;
	/**
	 * Counts flooded runs while mail alerts are enabled; it resets after a mail attempt or when a
	 * run finds both counts within limits.
	 */
	private static int fileFloodedCount = 0;

	private static final long NOTIFIER_FILE_AGE_LIMIT = TimeUnit.HOURS.toMillis(24); // 24 hours
	private static final long MAIL_TRIGGER_INTERVAL = TimeUnit.HOURS.toMillis(24); // 24 hours
	/**
	 * At or above this many entries the per-file age scan is skipped and every file counts as
	 * valid.
	 */
	private static final long FILE_ITERATION_COUNT_LIMIT = 20000L;
	private static final int ZIP_COUNT_THRESHOLD_MULTIPLIER = 2; // 2 zip files per agent
	private static final int TXT_COUNT_THRESHOLD_MULTIPLIER = 60; // 60 txt files per agent

	/**
	 * Counts each directory, subtracts stale files only when needed, and stores the results in the
	 * static counters. For example, with 5 agents and 12 zip files, 12 > 10 triggers the age scan,
	 * and 3 stale files give a valid zip count of 9.
	 */
	private static void populateFileCounts() {

		// ============================ zip files processing ===============================

		File zipDir = new File(PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "received");

		// A missing directory, or a null from listFiles, leaves the array null, which counts as
		// zero files.
		File[] zipFiles = zipDir.exists() && zipDir.isDirectory() ? zipDir.listFiles() : null;

		int currentZipCount = zipFiles != null ? zipFiles.length : 0;

		int oldZipCount = 0;

		// Scanning ages only pays off above the limit; at or below it the valid count cannot
		// exceed the limit anyway.
		if (currentZipCount > (validAgentCount * ZIP_COUNT_THRESHOLD_MULTIPLIER)
				&& currentZipCount < FILE_ITERATION_COUNT_LIMIT) {		// Skip checking file ages once the count reaches the iteration limit

			oldZipCount = getOldFileCount(zipFiles);
		}

		currentValidZipCount = currentZipCount - oldZipCount;

		AgentLogger.printLog(
				1,
				"[checkAndNotifyAgentFilesFlood]:: zip file count = " + currentZipCount
						+ ", old zip file count = " + oldZipCount + ", valid zip file count = "
						+ currentValidZipCount);

		// ======================== txt files processing ========================================

		File txtDir = new File(PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted"
				+ File.separator + "data");

		File[] txtFiles = txtDir.exists() && txtDir.isDirectory() ? txtDir.listFiles() : null;

		int currentTxtCount = txtFiles != null ? txtFiles.length : 0;

		int oldTxtCount = 0;

		if (currentTxtCount > (validAgentCount * TXT_COUNT_THRESHOLD_MULTIPLIER)
				&& currentTxtCount < FILE_ITERATION_COUNT_LIMIT) {		// Skip checking file ages once the count reaches the iteration limit

			oldTxtCount = getOldFileCount(txtFiles);
		}

		currentValidTxtCount = currentTxtCount - oldTxtCount;

		AgentLogger.printLog(
				1,
				"[checkAndNotifyAgentFilesFlood]:: txt file count = " + currentTxtCount
						+ ", old txt file count = " + oldTxtCount + ", valid txt file count = " + currentValidTxtCount);
	}

	/**
	 * Counts files whose last-modified time is more than 24 hours old. A file deleted after
	 * listing reports a lastModified of 0, so its age is huge and it counts as old.
	 */
	private static int getOldFileCount(File[] files) {

		if (files == null || files.length == 0) {
			return 0;
		}

		int fileCount = 0;

		long currentTime = System.currentTimeMillis();

		for (File file : files) {

			if ((currentTime - file.lastModified()) > NOTIFIER_FILE_AGE_LIMIT) { 	// Not processed files older than 24 hours

				fileCount++;
			}
		}

		return fileCount;
	}

	/**
	 * Runs as the scheduled task. It ends early when there are no agents, leaving the counters
	 * from the previous run unchanged.
	 */
	private static void checkAndNotifyAgentFilesFlood() {

		try {
			AgentLogger.printLog(
					4,
					"[checkAndNotifyAgentFilesFlood]:: Checking for Agent data collection files count flood");

			// The current active-agent count, which both the scan thresholds and the limits below
			// scale with.
			validAgentCount = AgentUtil.getFilteredAgentsCount(3, 1, 7);

			AgentLogger.printLog(1,
					"[checkAndNotifyAgentFilesFlood]:: Valid Agent Count - " + validAgentCount);

			if (validAgentCount < 1) {
				AgentLogger.printLog(4, "[checkAndNotifyAgentFilesFlood]:: " +
						"No active agents found. Skipping the agent files flood check.");
				return;
			}

			populateFileCounts();

			// With 5 agents, zipLimit is 10 and txtLimit is 300; a count must be strictly greater
			// to count as exceeded.
			long zipLimit = validAgentCount * ZIP_COUNT_THRESHOLD_MULTIPLIER;
			long txtLimit = validAgentCount * TXT_COUNT_THRESHOLD_MULTIPLIER;

			boolean zipExceeded = currentValidZipCount > zipLimit;
			boolean txtExceeded = currentValidTxtCount > txtLimit;

			AgentLogger.printLog(
					1,
					"[checkAndNotifyAgentFilesFlood]:: "
							+ " ZIP_LIMIT=" + zipLimit
							+ ", TXT_LIMIT=" + txtLimit
							+ ", ZIP_EXCEEDED=" + zipExceeded
							+ ", TXT_EXCEEDED=" + txtExceeded
							+ ", FILE_EXCEED_COUNT=" + fileFloodedCount
							+ ", MAIL_ALERT_ENABLED=" + AgentConstants.isAgentFileCountMailAlert
			);

			if (zipExceeded || txtExceeded) {

				if (zipExceeded) {

					AgentLogger.printLog(
							4,
							"[checkAndNotifyAgentFilesFlood]:: "
									+ "Agent ZIP file count exceeded  the threshold unprocessed file limit"
					);
				}

				if (txtExceeded) {

					AgentLogger.printLog(
							4,
							"[checkAndNotifyAgentFilesFlood]:: "
									+ "Agent TXT file count exceeded the threshold unprocessed file limit"
					);
				}

				// Sent on every flooded run, whether or not mail alerts are enabled.
				pushNotification("Agent File Alert",
						NmsUtil.GetString("opm.mon.agent.watchdog.filecount.alert.message"));

				if (AgentConstants.isAgentFileCountMailAlert) {

					fileFloodedCount++;

					// With the 20-minute interval, the third flooded run in a row comes about 40
					// minutes after the first.
					if (fileFloodedCount >= 3) {

						long currentTime = System.currentTimeMillis();

						boolean is24HourWindowPassed = (currentTime - lastMailSentTime) >= MAIL_TRIGGER_INTERVAL;

						// The counter is not reset here and keeps growing, so if the flood
						// persists, the mail goes out on the first run after the window ends.
						if (!is24HourWindowPassed) {

							String lastMailSentTimeStr = lastMailSentTime > 0L ?
									Instant.ofEpochMilli(lastMailSentTime).atZone(ZoneId.systemDefault()).toString() : "NOT_SENT_YET";

										AgentLogger.printLog(
							1,
							"[checkAndNotifyAgentFilesFlood]:: "
								+ "Mail alert threshold reached but "
								+ TimeUnit.MILLISECONDS.toHours(MAIL_TRIGGER_INTERVAL) + " interval "
								+ "NOT completed. LastMailSentAt=" + lastMailSentTimeStr
										);
							
						} else {
							AgentLogger.printLog(1,
									"[checkAndNotifyAgentFilesFlood]:: Triggering Mail Notification!!!");

							sendMail();

							// sendMail catches its own failures and returns normally, so the
							// timestamp and the counter reset even when no mail went out.
							lastMailSentTime = currentTime;
							fileFloodedCount = 0;	
						}
					}
				}
			} else if (fileFloodedCount > 0) {

				AgentLogger.printLog(
						1,
						"[checkAndNotifyAgentFilesFlood]:: "
								+ "Agent data collection files count is back to normal. Resetting the fileFloodedCount."
				);

				fileFloodedCount = 0;
			}
		} catch (Exception ex) {

			// Suppressing the exception and not throwing it to ensure the scheduled
			// watchdog task runs continuously without disruption.

			AgentLogger.printErr(
					1,
					"[checkAndNotifyAgentFilesFlood]:: Unexpected exception occurred. "
					+ "Suppressing it to keep the scheduled watchdog task alive.",
					ex
			);
		}
	}

	/**
	 * Wraps the message in a JSON data payload and registers it as a one-time instant alert
	 * visible to all users. Failures are logged and swallowed.
	 */
	private static void pushNotification(String bannerMsgKey, String message) {

		try {
			Properties dataProps = new Properties();
			dataProps.put("showInstantNotification", message);
			JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
			// Holds a Properties object typed as a raw Map so that Boolean values can go in
			// alongside strings.
			Map notifProps = new Properties();
			notifProps.put("data", jsonObj.toString());
			notifProps.put("showAdminOnly", Boolean.FALSE);
			notifProps.put("oneTimeNotification", true);
			OpManagerInfoFetcher.getInstance().addInstantAlert(bannerMsgKey, notifProps);

			AgentLogger.printLog(3,
					"[checkAndNotifyAgentFilesFlood]:: " + "Push Notification Send successfully!!!");
		} catch (Exception ex) {
			AgentLogger.printErr(1,
					"[checkAndNotifyAgentFilesFlood]:: " + "Push Notification Failed.", ex);
		}
	}

	/**
	 * Resolves the sender and recipients, then sends the flood message. Each missing setting logs
	 * and returns instead of throwing.
	 */
	private static void sendMail() {

		try {

			Properties props = RelationalMailServer.getInstance().getMailServerSettings(1);

			if (props == null) {
				AgentLogger.printErr(
						1,
						"[checkAndNotifyAgentFilesFlood]:: Skipped Mail Notification Trigger., "
						+ "Mail server property is Missing!!!"
				);
				return;
			}

			String fromEmailId = props.getProperty("fromemailid");
			// Falls back to a fixed sender address when the mail settings have no fromemailid.
			fromEmailId = fromEmailId == null ? "notification@alerts.example" : fromEmailId;

			String toMailIDs = FailedPDCacheHandler.getDiagnosticSettingsProp("toEmailIDs");

			// Uses the diagnostic recipient list when it is non-blank; otherwise falls back to the
			// admin users' mail IDs.
			if ((toMailIDs == null) || ("".equals(toMailIDs.trim()))) {
				toMailIDs = FailedPDDBUtil.getInstance().getAdminUserMailIDs();
                        }

			// Splits on commas without trimming, so spaces around the addresses stay in each
			// entry.
			String[] mailArr = (toMailIDs != null && !toMailIDs.trim().isEmpty()) ? toMailIDs.split(",") :  null;

			if (mailArr == null || mailArr.length == 0) {
				AgentLogger.printErr(
						1,
						"[checkAndNotifyAgentFilesFlood]:: Skipped Mail Notification Trigger., "
						+ "No recipient mail IDs found!!!"
				);
				return;
			}

			String mailSubject = NmsUtil.GetString("opm.mon.agent.watchdog.filecount.mail.subject");
			// Reuses the same message key as the push notification, so both alerts show the same
			// text.
			String mailMsg = NmsUtil.GetString("opm.mon.agent.watchdog.filecount.alert.message");

			OpManagerUtil.getInstance().sendMail(null, mailMsg,
					"BOTH", null, mailSubject, mailArr, fromEmailId, null);

			AgentLogger.printLog(3,
					"[checkAndNotifyAgentFilesFlood]:: " + "Mail Sent Successfully!!!");
		} catch (Exception ex) {
			
			AgentLogger.printErr(
					1,
					"[checkAndNotifyAgentFilesFlood]:: Agent File Flood Info - Mail Notification failed.",
					ex
			);
		}
	}

	/**
	 * Each call creates a new executor that is never stored, so repeated calls stack extra checks.
	 * The CONFIG log line is hard-coded text, separate from the values below, so changing one
	 * means updating the other.
	 */
	public static void startScheduler() {
		AgentLogger.printLog(1, "[Agent DC Files WatchDOG]:: Scheduler started!!!");

		AgentLogger.printLog(1, "[Agent DC Files WatchDOG]:: CONFIG " + 
							"-> INITIAL_DELAY_MIN=120" + 
							", INTERVAL_MIN=20" + 
							", MAIL_THRESHOLD=3" + 
							", NOTIFY_MAIL_ENABLED=" + AgentConstants.isAgentFileCountMailAlert);

		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

		long initialDelay = 120;
		long intervalMinutes = 20;

		scheduler.scheduleAtFixedRate(() -> checkAndNotifyAgentFilesFlood(), initialDelay, intervalMinutes,
				TimeUnit.MINUTES);
	}
}
