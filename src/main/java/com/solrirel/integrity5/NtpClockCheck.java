package com.solrirel.integrity5;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Exits the application if the system clock is more than three days behind the
 * NTP time.
 */
final class NtpClockCheck implements Runnable {
	private NtpClockCheck() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);

			timeInfo.computeDetails();
			Long offset = 0L;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			final LocalDateTime inetTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();
			if (inetTime.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(String.format(
								StringDecoder.decode(
										""),
								inetTime, now)));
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

	public static void startCheck() {
		new Thread(new NtpClockCheck()).start();
	}
}
