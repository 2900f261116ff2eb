/*
 * Runs a one-time background comparison of the local clock against a time server, and ends the
 * application when the local clock lags by more than three days. startInBackground starts a new
 * thread for run. run queries the server over UDP, derives the server time from the reported
 * offset, and hands the warning and shutdown to the JavaFX application thread.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Compares the local clock with an NTP server and quits the application if the local clock is more than three days behind.
 *
 */
final class ClockSkewChecker implements Runnable {
	private ClockSkewChecker() { }

	@Override
	public void run() {
		try {
	        NTPUDPClient timeClient = new NTPUDPClient();
	        InetAddress inetAddress = InetAddress.getByName(com.solrirel.common.graph.StringDecoder.decode(""));
	        timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails();
	        long correctTime = 0;
			// A null offset leaves the correction at zero, so the derived time equals the local
			// time and the check cannot trip.
			if (timeInfo.getOffset() != null) {
				correctTime = timeInfo.getOffset();
			}
			timeClient.close();
			// The server time is the local millisecond clock plus the offset. An offset of 4 days
			// puts ntp 4 days ahead; minus 3 it is still after now, so the check trips.
			LocalDateTime ntp = TimeStamp.getNtpTime(System.currentTimeMillis() + correctTime).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime now = LocalDateTime.now();
			if (ntp.minusDays(3).isAfter(now)) {
				// The dialog and exit run on the JavaFX thread; System.exit in finally ends the
				// process even if the dialog fails.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation.UNTRANSLATED(String.format(com.solrirel.common.graph.StringDecoder.decode(""), ntp, now)));
			            Platform.exit();
			        } catch (Throwable e) {
			        	ErrorReporter.report(e);
			        } finally {
			        	System.exit(0);
			        }
				});
		            } 
		} catch (Throwable e) {
			// errors are ignored
		}
	}
	
	public static void startInBackground() {
		Thread clockSkewChecker = new Thread(new ClockSkewChecker());
		clockSkewChecker.start();
	}
}
