/*
 * Compares the local clock with time from a network time server on a background thread. If the
 * local clock lags by more than three days, it shows a warning and ends the application on the
 * JavaFX thread. startCheck is the only way to create and start it, and any failure while querying
 * makes the check do nothing.
 */
package com.solrirel.license.floating2;

import com.solrirel.core.i18n.DialogsMessages;
import com.solrirel.core.services.StringDecoder;
import com.solrirel.license.ui.LicenseDialogs;
import com.solrirel.logging.ErrorReporter;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class NtpTimeChecker implements Runnable {	

	private NtpTimeChecker() {}
		
	@Override
	public void run() {
		try {
			NTPUDPClient timeClient = new NTPUDPClient();
			// The server host name is decoded at runtime by StringDecoder.
			InetAddress server = InetAddress.getByName(StringDecoder.decrypt("IoDhrKHjETE4fLu57Qq2Gg=="));
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(server);
			// computeDetails must run before getOffset returns a value; a null offset stays 0, so
			// the two times match and nothing happens.
			timeInfo.computeDetails();
			long offset = 0;
			if(timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			// Local clock plus offset: an offset of +4 days makes realTime minus 3 days one day
			// after now, so the app exits; +2 days does not.
			LocalDateTime realTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime wrongTime = LocalDateTime.now();
			// Exit when the local clock lags the network time by more than three days
			if(realTime.minusDays(3).isAfter(wrongTime)) {
				// Dialog and JavaFX exit run on the FX thread; System.exit in finally ends the
				// process even if they throw.
				Platform.runLater(() -> {
					try {
						LicenseDialogs.showWarning(DialogsMessages.UNTRANSLATED(String.format(StringDecoder.decrypt("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), realTime, wrongTime)));					
						Platform.exit();					
					} catch (Throwable thr2) {
						ErrorReporter.reportError(thr2);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch(Throwable thr) {
			// Any failure, such as an unknown host or no reply, ends the thread silently.
			return;
		}
	}

	public static void startCheck() {
		// Each call starts a new thread with its own client.
		new Thread(new NtpTimeChecker()).start();
	}
}
