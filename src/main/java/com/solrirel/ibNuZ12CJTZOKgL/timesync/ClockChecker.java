/*
 * Compares the local clock with NTP time on a background thread and ends the application when the
 * local clock lags by more than three days. startClockCheck launches the thread, and run fetches
 * the offset. On a large lag, run queues a warning dialog and an exit on the JavaFX application
 * thread.
 */
package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ClockChecker implements Runnable {
	/**
	 * Private, so instances come only from startClockCheck.
	 */
	private ClockChecker() {
	}

	@Override
	public void run() {
		// Any failure, such as an unresolved host or no reply, ends the check without any action,
		// and the application keeps running.
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress
					.getByName(StringDecoder.decrypt("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			long timeLong = 0;
			// A null offset leaves zero, so network time equals local time and the check cannot
			// trigger.
			if (timeInfo.getOffset() != null)
				timeLong = timeInfo.getOffset();
			timeClient.close();
			// Network time is the system time plus the offset. With a four-day offset, dateTime
			// minus three days is still one day after now, so the exit path runs.
			LocalDateTime dateTime = TimeStamp.getNtpTime(System.currentTimeMillis() + timeLong).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localDateTime = LocalDateTime.now();
			// exit when the local clock lags the network time by more than three days
			if (dateTime.minusDays(3).isAfter(localDateTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decrypt("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								dateTime, localDateTime)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						// This runs even when the dialog or the platform exit throws, so the
						// process always ends once this branch is reached.
						System.exit(0);
					}
				});

			}
		} catch (Throwable e) {
		}
	}

	public static void startClockCheck() {
		final ClockChecker s = new ClockChecker();
		new Thread(s).start();
	}
}
