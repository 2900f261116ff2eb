/*
 * Checks on a background thread whether the local clock trails network time by more than three
 * days and, if so, shows a warning on the JavaFX thread and ends the process. Any failure while
 * querying the server is swallowed, so an unreachable server leaves the application running.
 */
package com.solrirel.license2;

import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.error.ErrorHandler.report;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.util.StringDecoder;

final class NtpTimeCheck implements Runnable {

	private NtpTimeCheck() {
	}

	public static void startCheck() {
		new Thread(new NtpTimeCheck()).start();
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			// Stays zero when the reply carries no offset, so the derived network time equals
			// local time and the check passes.
			long offset = 0l;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			LocalDateTime ntp = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();
			// local clock is more than three days behind network time
			if (ntp.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(String.format(StringDecoder.decode(
								"-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntp, now)));
						Platform.exit();
					} catch (Throwable t) {
						report(t);
					} finally {
						// Runs even when the dialog or Platform.exit throws, so the process ends
						// once the warning path is taken.
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {
		}
	}
}
