/*
 * Runs one background NTP query, started through start() on a new thread, and compares the
 * server-corrected time with the local clock. When the check fails, a warning is shown and the JVM
 * is ended from the JavaFX thread. Any exception during the query is swallowed, so an unreachable
 * server leaves the application running.
 */
package com.solrirel.api.client;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Compares the local clock with an NTP server and exits the application when
 * the local clock is more than three days behind.
 */
public final class ClockSkewChecker implements Runnable {
	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress inetAddress = InetAddress
					.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo info = client.getTime(inetAddress);
			info.computeDetails();
			// Stays 0 when no offset could be computed, so both times match and the check cannot
			// trigger.
			long offset = 0;
			if (info.getOffset() != null) {
				offset = info.getOffset();
			}
			client.close();
			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate()
					.toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localTime = LocalDateTime.now();

			// Example: an offset of four days puts ntpTime four days ahead, still ahead after
			// subtracting three, so the dialog runs.
			if (ntpTime.minusDays(3).isAfter(localTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								ntpTime, localTime)));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						// Ends the JVM even if the dialog or Platform.exit throws.
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {
			// ignore any failure of the time check
		}
	}

	public static void start() {
		new Thread(new ClockSkewChecker()).start();
	}

}
