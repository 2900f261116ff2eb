/*
 * Runs once on its own thread and compares the local clock with network time. It asks an NTP
 * server for the clock offset and treats local time plus that offset as network time. If the local
 * clock is more than three days behind, it shows a warning on the JavaFX thread and exits. Every
 * exception is swallowed, so an unreachable server lets the application continue.
 */
package com.solrirel.licensing.ui;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class TimeCheckTask implements Runnable {

	private TimeCheckTask() {
	}

	@Override
	public void run() {
		try {
			final var client = new NTPUDPClient();
			final var inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			final var timeInfo = client.getTime(inetAddress);
			timeInfo.computeDetails();
			long offset = 0;
			// A null offset is treated as 0, which makes the network time equal local time, so the
			// check cannot trigger.
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			client.close();
			// For example, an offset of four days gives ntpTime four days ahead; after subtracting
			// three days it is still after local time, so the app exits. An offset of two days
			// does nothing.
			var receiveTime = System.currentTimeMillis() + offset;
			var ntpDate = TimeStamp.getNtpTime(receiveTime).getDate();
			var ntpTime = ntpDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

			var localTime = LocalDateTime.now();

			// Exit when the local clock is more than three days behind the network time
			if (ntpTime.minusDays(3).isAfter(localTime)) {
				// The dialog and exit run on the FX application thread. The finally block
				// terminates the process even if they throw.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
								String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, localTime)));
						Platform.exit();
					} catch (Throwable e123) {
						ErrorReporter.report(e123);
					} finally {
						System.exit(0);
					}
				});
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * The constructor is private, so this is the only way to run the check. Each call starts a
	 * separate thread.
	 */
	public static void start() {
		new Thread(new TimeCheckTask()).start();
	}
}
