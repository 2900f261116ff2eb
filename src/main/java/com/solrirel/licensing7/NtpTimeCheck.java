/*
 * Compares the system clock with a network time server on a background thread. If the local clock
 * is more than three days behind, it shows a warning and terminates the application. The
 * constructor is private, so start() is the only way to launch the check.
 */
package com.solrirel.licensing7;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpTimeCheck implements Runnable {
	private NtpTimeCheck() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			// The server host name is decoded at run time from an encoded string.
			String timeServerUrl = StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg==");
			InetAddress inetAddress = InetAddress.getByName(timeServerUrl);
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			// getOffset is only filled in after computeDetails. If it stays null, the offset is 0,
			// network time equals local time, and no warning follows.
			timeInfo.computeDetails(); 																			
			long offsetValue = 0;
			if (timeInfo.getOffset() != null)
				offsetValue = timeInfo.getOffset();

			timeClient.close();

			// The network time is estimated as the current millis plus the measured offset. For
			// example, an offset of four days puts ntpTime four days ahead, and after subtracting
			// three days it is still after local time, so the warning shows.
			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();

			LocalDateTime localTime = LocalDateTime.now();

			// the system clock lags the network time by more than three days: show a message and quit
			if (ntpTime.minusDays(3).isAfter(localTime)) {
				// The dialog runs on the JavaFX thread, and System.exit in finally ends the
				// process even if the dialog or the JavaFX exit throws.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								ntpTime, localTime)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Each call creates and starts a new thread running a fresh check.
	 */
	public static void start() {
		new Thread(new NtpTimeCheck()).start();
	}
}
