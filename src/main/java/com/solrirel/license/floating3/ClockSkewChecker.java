/*
 * Queries network time over NTP on a new thread. If the local clock is more than three days
 * behind, it shows a message on the JavaFX thread and ends the process. The private constructor
 * makes startClockCheck the only way to start a check.
 */
package com.solrirel.license.floating3;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licenseui.impl.StringDecoder;
import com.solrirel.licensing9.Translation;

final class ClockSkewChecker implements Runnable {

	private ClockSkewChecker() {

	}

	// Exits when the local clock is more than three days behind network time.
	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			// The host name is decoded at run time from the encoded literal.
			InetAddress byName = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo time = client.getTime(byName);
			time.computeDetails();
			long l = 0L;
			// A null offset stays zero, which makes remote time equal local time, so no exit
			// follows.
			if (time.getOffset() != null) {
				l = time.getOffset();
			}
			client.close();

			// Remote time is local millis plus the offset. With an offset of four days, remote
			// minus three days is one day after local, so the process exits. A clock that is ahead
			// never triggers.
			LocalDateTime remoteDate = TimeStamp.getNtpTime(System.currentTimeMillis() + l).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localDate = LocalDateTime.now();

			if (remoteDate.minusDays(3L).isAfter(localDate)) {
				// The dialog and the shutdown run on the JavaFX application thread, not on this
				// worker thread.
				Platform.runLater(() -> {
					try {
						Dialogs.showMessage(Translation.UNTRANSLATED(
								String.format(
										StringDecoder.decode(
												"-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
										remoteDate, localDate)));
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

	public static void startClockCheck() {
		new Thread(new ClockSkewChecker()).start();
	}

}
