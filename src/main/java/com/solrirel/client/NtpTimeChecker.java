/*
 * Checks the local clock against time from an NTP server on its own worker thread. If the local
 * clock lags by more than three days, it shows an error dialog on the JavaFX thread and ends the
 * process.
 */
package com.solrirel.client;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.resources.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.licensing2.Dialogs;

/**
 * Exits the application when the system clock is more than three days behind the network time.
 */
final class NtpTimeChecker implements Runnable {

	/**
	 * Private, so instances come only from start16.
	 */
	private NtpTimeChecker() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress address = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo timeInfo = client.getTime(address);
			// computeDetails must run before getOffset. Until then, or when it cannot compute,
			// getOffset returns null.
			timeInfo.computeDetails();
			// A null offset stays zero, so the network time equals local time and the check below
			// cannot fire.
			long offset = 0;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			client.close();

			// The network time is rebuilt as local millis plus the measured offset, then moved to
			// the default zone so it compares directly with now.
			LocalDateTime ntpDate = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();
			// For example, a clock five days slow gives an offset of about five days, so ntpDate
			// minus three days lies two days after now and the check fires.
			if (ntpDate.minusDays(3).isAfter(now)) {
				// Dialogs must be shown on the FX thread, not on this worker.
				Platform.runLater(() -> {
					try {
						Dialogs.showError(Messages.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpDate, now)));
						Platform.exit();
					} catch (Throwable ex) {
						ErrorReporter.report(ex);
					} finally {
						// The process ends even when the dialog or Platform.exit throws.
						System.exit(0);
					}
				});
			}
		} catch (Throwable ignore) {
		}
	}

	public static void start16() {
		// A separate thread keeps the blocking network call off the caller.
		new Thread(new NtpTimeChecker()).start();
	}

}
