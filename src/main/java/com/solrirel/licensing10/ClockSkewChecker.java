package com.solrirel.licensing10;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.StringDecoder;
import com.solrirel.support.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}

	@Override
	public void run() {

		try {
			NTPUDPClient client = new NTPUDPClient();

			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));

			client.open();

			TimeInfo timeInfo = client.getTime(inetAddress);

			timeInfo.computeDetails();

			long offsetMillis = 0;
			if (timeInfo.getOffset() != null) {
				offsetMillis = timeInfo.getOffset();
			}

			client.close();

			LocalDateTime ntpDate = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMillis).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime sysDate = LocalDateTime.now();

			// Exits when the system clock lags the network time by more than three days
			if (ntpDate.minusDays(3).isAfter(sysDate)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								String.format(StringDecoder.decode(""), ntpDate, sysDate)));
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

	public static void start() {
		new Thread(new ClockSkewChecker()).start();
	}

}
