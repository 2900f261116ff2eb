/*
 * Checks once, on its own thread, whether the local clock lags a network time server by more than
 * three days, and if so warns the user on the JavaFX thread and ends the process. start47 launches
 * it; run queries the server, adds the measured offset to the local time and compares the two.
 */
package com.solrirel.license4;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.license4.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

final class ClockSkewChecker implements Runnable {
	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			final NTPUDPClient client = new NTPUDPClient();
			// Any failure resolving or querying the server lands in the outer catch, so the check
			// ends without a warning.
			final InetAddress address = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			final TimeInfo info = client.getTime(address);
			info.computeDetails();
			long offsetMillis = 0;
			if (info.getOffset() != null)
				offsetMillis = info.getOffset();
			client.close();
			// For example, a four-day offset puts ntpTime four days ahead, which is beyond the
			// three-day limit; a two-day or null offset never triggers it.
			final LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			final LocalDateTime localTime = LocalDateTime.now();
			// local clock more than three days behind the time server
			if (ntpTime.minusDays(3).isAfter(localTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								ntpTime, localTime)));
						Platform.exit();
					} catch (final Throwable ex1) {
						ErrorReporter.report(ex1);
					} finally {
						// Runs even when the dialog throws, after the error is reported, so the
						// process ends either way.
						System.exit(0);
					}
				});
			}
		} catch (final Throwable ex) {

		}
	}

	public static void start47() {
		new Thread(new ClockSkewChecker()).start();
	}

}
