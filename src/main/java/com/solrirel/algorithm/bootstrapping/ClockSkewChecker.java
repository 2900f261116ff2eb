/*
 * Compares the local clock against a time server on a background thread and ends the application
 * after a warning when the local clock lags by more than three days. startCheck starts the thread.
 * run measures the offset over NTP, derives server time from it, and hands the dialog and the exit
 * to the JavaFX application thread.
 */
package com.solrirel.algorithm.bootstrapping;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();// compute offset/delay if not already done
			long returnTime = 0;
			if (timeInfo.getOffset() != null) {
				returnTime = timeInfo.getOffset();
			}
			timeClient.close();
			// Server time is rebuilt as local time plus the measured offset. A missing offset
			// counts as zero, so the three-day comparison cannot fire.
			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + returnTime).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime systemTime = LocalDateTime.now();
			// Exit when the system clock is more than three days behind the time server.
			if (ntpTime.minusDays(3).isAfter(systemTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime,
								systemTime)));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						// Runs even when showing the dialog or exiting the platform throws, so the
						// process ends either way.
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {

		}
	}

	public static void startCheck() {
		new Thread(new ClockSkewChecker()).start();
	}

}
