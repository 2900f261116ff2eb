/*
 * Runs once on a new thread started by startCheck and asks a time server for the offset between
 * network and local clocks. Network time is taken as local time plus that offset, converted to the
 * system zone, and compared with local time. The exit path shows a warning on the FX thread before
 * shutting down. Any failure during the query is swallowed, so an unreachable server leaves the
 * application running.
 */
package com.solrirel.integrity;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.app.common.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

// Exits the application when network time is more than three days ahead of the local clock.
final class NoLicenseProvider implements Runnable {
	/**
	 * Instances are created only through startCheck.
	 */
	private NoLicenseProvider() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			// A missing offset counts as zero, which makes network time equal local time, so no
			// exit follows.
			long returnTime = 0L;
			if (timeInfo.getOffset() != null) {
				returnTime = timeInfo.getOffset();
			}
			timeClient.close();
			LocalDateTime ntp = TimeStamp.getNtpTime(System.currentTimeMillis() + returnTime).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();
			// Example: with a four-day offset, network time minus three days is still one day
			// ahead of now, so the exit runs; an offset of exactly three days does not trigger it.
			if (ntp.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntp, now)));
						Platform.exit();
					} catch (final Throwable e) {
						ErrorReporter.logError(e);
					} finally {
						// Exiting in finally ends the process even if the dialog or Platform.exit
						// throws.
						System.exit(0);
					}
				});
			}
		} catch (final Throwable e) {
		}
	}

	public static void startCheck() {
		new Thread(new NoLicenseProvider()).start();
	}
}
