/*
 * Compares the local clock with time from an NTP server on a background thread and ends the
 * application when the local clock is more than three days behind. startTimeCheck is the only way
 * to create and start it. Every failure in the query is swallowed, so an unreachable server
 * changes nothing.
 */
package com.solrirel.licensing5;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpTimeChecker implements Runnable {
	private NtpTimeChecker() { }
	
	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo timeInfo = client.getTime(inetAddress);
			timeInfo.computeDetails();
			// Offset stays zero when the reply yields none, making network time equal local time
			// so the check passes.
			long offset = 0;
			if(timeInfo.getOffset() != null)
				offset = timeInfo.getOffset();
			
			client.close();
			
			// Network time is the current millis plus the measured offset. Example: an offset of
			// four days leaves ntpTime minus three days one day after local time, so the exit path
			// runs.
			LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localTime = LocalDateTime.now();
			// Exits when the local clock is more than three days behind network time.
			if(ntpTime.minusDays(3).isAfter(localTime)) {
				// Dialog and exit run on the JavaFX application thread; System.exit in finally
				// ends the process even if the dialog or Platform.exit throws.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, localTime)));
						Platform.exit();
					} catch(Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch(Throwable ignored) { }
	}
	
	public static void startTimeCheck() {
		new Thread(new NtpTimeChecker()).start();
	}
}
