package com.solrirel;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpTimeChecker implements Runnable {
	private NtpTimeChecker() {
	}

	@Override
	public void run() {
		try {
			final NTPUDPClient timeClient = new NTPUDPClient();
			final InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));

			timeClient.open();
			final TimeInfo info = timeClient.getTime(inetAddress);
			info.computeDetails();

			long offset = 0;
			if (info.getOffset() != null)
				offset = info.getOffset();

			timeClient.close();

			final LocalDateTime accurateTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

			final LocalDateTime now = LocalDateTime.now();

			// Differenz größer drei Tage?
			if (accurateTime.minusDays(3).isAfter(now)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decode(
										""),
								accurateTime, now)));

						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (Throwable e) {
			// Fehler beim Abfragen der Zeit werden ignoriert
		}
	}

	public static void start20() {
		new Thread(new NtpTimeChecker()).start();
	}
}
