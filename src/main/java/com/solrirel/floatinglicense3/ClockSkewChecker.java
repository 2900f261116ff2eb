/*
 * Compares the local clock with the time from an NTP server on a background thread and shuts the
 * application down when the local clock is more than three days behind. start72 is the only way to
 * run it, since the constructor is private. Any failure of the lookup or the time query ends the
 * check silently without a warning.
 */
package com.solrirel.floatinglicense3;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.license4.util.StringDecoder;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {
	}
	
	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress inetAddress = InetAddress
					.getByName(StringDecoder.decode(""));
			client.open();

			TimeInfo tInfo = client.getTime(inetAddress);
			tInfo.computeDetails();

			// If the server reply carries no offset, the offset stays 0, the corrected time equals
			// the local time, and the warning never fires.
			long offset = 0;
			if (tInfo.getOffset() != null) {
				offset = tInfo.getOffset();
			}
			client.close();

			// The NTP offset in milliseconds is added to the local clock to get the server's
			// current time.
			TimeStamp ntpTimeStamp = TimeStamp.getNtpTime((System.currentTimeMillis() + offset));
			LocalDateTime ntpTime = ntpTimeStamp.getDate().toInstant().atZone(ZoneId.systemDefault())
					.toLocalDateTime();

			LocalDateTime localTime = LocalDateTime.now();

			// local clock runs more than three days behind the server time
			if (ntpTime.minusDays(3).isAfter(localTime)) {
				// The dialog must run on the JavaFX application thread; System.exit in the finally
				// block ends the process even when the dialog or Platform.exit throws.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation
								.UNTRANSLATED(String.format(StringDecoder.decode(""),
										ntpTime, localTime)));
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
	
	public static void start72() {
		new Thread(new ClockSkewChecker()).start();
	}

}
