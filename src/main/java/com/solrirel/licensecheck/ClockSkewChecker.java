package com.solrirel.licensecheck;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;

/**
 * Checks the internal clock time vs NTP time to make sure that both agree.
 *
 */
final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress
					.getByName(StringDecoder.decode(""));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails(); // compute offset/delay if not already done

			long offsetValue = 0L;
			if (timeInfo.getOffset() != null) {
				offsetValue = timeInfo.getOffset();
			}
			timeClient.close();

			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue)
					.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime systemTime = LocalDateTime.now();
			// shut down when the NTP time is more than 3 days ahead of the system clock
			if (ntpTime.minusDays(3).isAfter(systemTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decode(""),
								ntpTime, systemTime)));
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
	 * Runs the check in a background thread.
	 */
	public static void start() {
		new Thread(new ClockSkewChecker()).start();
	}
}
