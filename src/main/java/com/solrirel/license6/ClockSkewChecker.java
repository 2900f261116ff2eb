/*
 * Runs once on a background thread to ask an NTP server for the offset between the local clock and
 * network time. If the local clock is more than three days behind, it shows a warning on the
 * JavaFX thread and ends the process. Any failure in the network query is caught and ignored, so
 * the check then passes silently.
 */
package com.solrirel.license6;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.i18n.Translations;
import com.solrirel.common.text.StringCodec;
import com.solrirel.logging.ErrorHandler;
import com.solrirel.licensing.DialogHost;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			final NTPUDPClient timeClient = new NTPUDPClient();
			final InetAddress inetAddress = InetAddress.getByName(StringCodec.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			final TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			// Stays 0 when computeDetails yields no offset, which makes onlineTime equal local
			// time so the warning cannot fire.
			long offsetValue = 0;
			if (timeInfo.getOffset() != null) {
				offsetValue = timeInfo.getOffset();
			}
			timeClient.close();

			// Network time is local millis plus offset; with an offset of four days, onlineTime
			// minus three days is still after now and the warning fires, while a local clock
			// running ahead never triggers it.
			final LocalDateTime onlineTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			final LocalDateTime now = LocalDateTime.now();

			// Local clock is more than three days behind network time: warn and shut down
			if (onlineTime.minusDays(3).isAfter(now)) {
				// The dialog must run on the FX application thread; the finally block ends the
				// process even if showing the dialog or exiting throws.
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Translations.UNTRANSLATED(
								String.format(StringCodec.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
										onlineTime, now)));
						Platform.exit();
					} catch (final Throwable e) {
						ErrorHandler.handle(e);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (final Throwable e) {
		}
	}

	/**
	 * The constructor is private, so this is the only entry point, and each call starts a new
	 * thread.
	 */
	public static void start() {
		new Thread(new ClockSkewChecker()).start();
	}
}
