package com.solrirel.licensing3;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.licensing9.strings.StringDecoder;

final class ClockSkewChecker implements Runnable {
	private ClockSkewChecker() {
	}

	@Override
	public void run() {
		try // try to connect to ntp server.
		{
			NTPUDPClient client = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decrypt(""));
			client.open();
			TimeInfo timeInfo = client.getTime(inetAddress);
			timeInfo.computeDetails(); // compute offset/delay if not already done

			long offsetValue = 0;
			if (timeInfo.getOffset() != null) {
				offsetValue = timeInfo.getOffset();
			}

			client.close();

			LocalDateTime serverDateTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localDate = LocalDateTime.now();
			if (serverDateTime.minusDays(3).isAfter(localDate)) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs
								.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(
										String.format(
												StringDecoder.decrypt(
														""),
												serverDateTime, localDate)));
						Platform.exit();
					} catch (Throwable exc) {
						ErrorReporter.report(exc);
					} finally {
						System.exit(0);
					}

				});
			}
		} catch (Throwable t) {
			// cannot connect to ntp server. Don't care
		}
	}

	public static void startCheck() {
		new Thread(new ClockSkewChecker()).start();
	}
}
