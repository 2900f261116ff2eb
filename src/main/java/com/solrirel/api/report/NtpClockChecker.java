package com.solrirel.api.report;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing.DialogHost;

final class NtpClockChecker implements Runnable {
	private NtpClockChecker() {
	}

	@Override
	public void run() {
		try {
			// Query the time server
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));

			// Time difference
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);

			timeInfo.computeDetails();
			long returnTime = 0;

			if (timeInfo.getOffset() != null) {
				returnTime = timeInfo.getOffset();
			}

			timeClient.close();

			// The remote time, considering the time offset
			LocalDateTime remoteTime = TimeStamp
					.getNtpTime(System.currentTimeMillis() + returnTime).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime currentTime = LocalDateTime.now();

			// Check against local time
			if (remoteTime.minusDays(3).isAfter(currentTime))
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Translation
								.UNTRANSLATED(String
										.format(StringDecoder.decode(""), //$NON-NLS-1$
												remoteTime, currentTime)));
						Platform.exit();
					} catch (Throwable exc) {
						ErrorReporter.report(exc);
					} finally {
						System.exit(0);
					}
				});
		} catch (Throwable exc) {}
	}

	/**
	 * Start the clock check in a new thread.
	 */
	public static void startClockCheck() {
		new Thread(new NtpClockChecker()).start();
	}
}
