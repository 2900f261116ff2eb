/*
 * Queries an NTP server once on a background thread, turns the measured offset into the server's
 * local date-time, and compares it with the system clock. If the server time is more than three
 * days ahead, a warning is shown on the JavaFX thread and the process exits. Any failure during
 * the query is swallowed, so the check does nothing when the network or server cannot be reached.
 */
package com.solrirel.integrity4;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.util.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;

/**
 * Проверяет, не отстают ли системные часы от времени NTP-сервера более чем на три дня.
 */
final class ClockSkewChecker implements Runnable {
	
	private ClockSkewChecker() {
	}

	
	@Override
	public void run() {

		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg==")); //$NON-NLS-1$
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails(); //compute offset/delay if not already done
			// A missing offset leaves 0, so serverTime equals the local time and the three-day
			// comparison below cannot trigger.
			long offset = 0;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			long serverTime = System.currentTimeMillis() + offset;
			LocalDateTime ntpTime = TimeStamp.getNtpTime(serverTime).getDate()
					.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			LocalDateTime systemTime = LocalDateTime.now();
			// Example: server time on the 10th minus 3 days is the 7th, which is after a system
			// time on the 6th, so the warning fires; a system time on the 7th or later does not.
			if (ntpTime.minusDays(3).isAfter(systemTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation.UNTRANSLATED(String.format(
								StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), //$NON-NLS-1$
								ntpTime, systemTime)));
						Platform.exit();
					}
					catch (Throwable e) {
						ErrorReporter.report(e);
					}
					finally {
						// In finally so the process ends even if showing the dialog or exiting
						// JavaFX throws.
						System.exit(0);
					}
				});
			}
		} 
		catch (Throwable e) {
			// ошибки игнорируются
		}
	}
	
	/**
	 * Запустить проверку времени.
	 */
	public static void startCheck() {
		// A plain thread is used, so startCheck returns at once and the dialog is handed to the UI
		// thread through runLater.
		new Thread(new ClockSkewChecker()).start();
	}
}
