package com.solrirel.license3;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;

final class ClockSkewChecker implements Runnable {
	
	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try {
			final var timeClient = new NTPUDPClient();
			final var inetAddress = InetAddress.getByName(StringDecoder.decrypt(""));
			timeClient.open();
			final var timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
			var offset = 0l;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			
			final var remote = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			final var local = LocalDateTime.now();
			if (remote.minusDays(3).isAfter(local)) {
				Platform.runLater(()-> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decrypt(""), remote, local)));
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
	
	public static void start38() {
		new Thread(new ClockSkewChecker()).start();
	}
}
