package com.solrirel.licensing;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;

final class NtpClockChecker implements Runnable {

	private NtpClockChecker() {

	}

	@Override
	public void run() {

		// any failure during this test is ignored silently
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			long offset = 0;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();

			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();

			// exit if the local clock lags the network time by more than 3 days
			if (ntpTime.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(
								Messages.Translation
										.UNTRANSLATED(String.format(
												StringDecoder.decode(
														""),
												ntpTime, now)));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {

		}
	}

	public static void startInBackground() {
		Thread t = new Thread(new NtpClockChecker());
		t.start();
	}
}
