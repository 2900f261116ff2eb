/*
 * Runs a one-off background comparison of network time against the local clock. start launches a
 * thread that asks an NTP server for the clock offset and adds it to the current time. If that
 * corrected time is more than three days ahead of the local clock, a warning is shown on the
 * JavaFX thread and the process ends. Any failure while querying is swallowed, so the application
 * carries on.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {}

	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress byName = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo timeInfo = client.getTime(byName);
			timeInfo.computeDetails();
			long offset = 0;
			// A null offset means no offset could be derived from the reply; it stays 0, so the
			// check below cannot fire.
			if (timeInfo.getOffset() != null) offset = timeInfo.getOffset();
			client.close();

			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();

			// Fires only when the local clock is behind by over three days: an offset of four days
			// warns, while two days or any negative offset does nothing.
			if (ntpTime.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, now)));
						Platform.exit();
					} catch (Throwable errror) {
						ErrorReporter.report(errror);
					} finally {
						// Exiting in finally ends the process even if the dialog or Platform.exit
						// throws.
						System.exit(0);
					}
				});
			}
		} catch (Throwable ignore) {
			//No output, we'll continue
		}
	}

	public static void start() {
		new Thread(new ClockSkewChecker()).start();
	}
}
