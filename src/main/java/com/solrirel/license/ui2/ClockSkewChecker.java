package com.solrirel.license.ui2;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.ui2.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			var client = new NTPUDPClient();
			var address = InetAddress.getByName(StringDecoder.decode(""));
			client.open();
			TimeInfo time = client.getTime(address);
			time.computeDetails();
			long offsetValue = 0;
			if (time.getOffset() != null) {
				offsetValue = time.getOffset();
			}
			client.close();
			var adjustedTime = System.currentTimeMillis() + offsetValue;
			var ntpDateTime = TimeStamp.getNtpTime(adjustedTime).getDate().toInstant().atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			var systemDateTime = LocalDateTime.now();
			if (ntpDateTime.minusDays(3).isAfter(systemDateTime)) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(
								Translation.UNTRANSLATED(String.format(StringDecoder.decode(""),
										ntpDateTime, systemDateTime)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
						return;
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (Throwable err) {
			return;
		}
	}

	public static void start96() {
		new Thread(new ClockSkewChecker()).start();
	}
}
