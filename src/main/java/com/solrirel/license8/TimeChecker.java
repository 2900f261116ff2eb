/*
 * On its own thread, reads the time from an NTP server and compares it with the local clock. When
 * the local clock is more than three days behind, it shows a warning on the JavaFX thread and ends
 * the process. Any failure during the check is swallowed, so the application keeps running if the
 * server can't be reached.
 */
package com.solrirel.license8;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class TimeChecker implements Runnable {

	private TimeChecker() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			// The host name is decoded from an encoded string at run time.
			InetAddress inetAddress = InetAddress.getByName(com.solrirel.core.crypto.StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo timeInfo = client.getTime(inetAddress);
			timeInfo.computeDetails(); // compute offset/delay if not already done
			long delta = 0;
			// With no offset, delta stays 0, ntpTime matches the local clock, and the check can't
			// fire.
			if (timeInfo.getOffset() != null)
				delta = timeInfo.getOffset();
			client.close();

			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + delta).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime currentTime = LocalDateTime.now();
			// Example: an offset of five days gives ntpTime five days ahead, which minus three
			// days is still after now, so the warning fires.
			if (ntpTime.minusDays(3).isAfter(currentTime)) {
				Platform.runLater(() -> {
					try {
						com.solrirel.licensing2.Dialogs.showWarning((com.solrirel.licensing9.Translation.UNTRANSLATED(String.format(com.solrirel.core.crypto.StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, currentTime))));
						Platform.exit();
					} catch (Throwable t) {
						com.solrirel.errors.ErrorReporter.report(t);
					} finally {
						// Runs even if the dialog or Platform.exit throws, so the process ends
						// once the skew is found.
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {
			// This is OK
		}
	}

	public static void start() {
		// Each call starts a separate thread that runs one check.
		new Thread(new TimeChecker()).start();
	}
}
