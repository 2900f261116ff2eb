/*
 * Compares the local clock with network time obtained from an NTP server on a background thread.
 * When the local clock is more than three days behind, it shows a warning on the JavaFX thread and
 * terminates the application. Instances are created only through start(), and any failure while
 * reaching the server is swallowed, so the check is then skipped silently.
 */
package com.solrirel.integrity.license.client.floating;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class IndexKey implements Runnable {

	private IndexKey() {
	}

	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress host = InetAddress
					.getByName(StringDecoder.decrypt("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo info = client.getTime(host);
			info.computeDetails();
			// Stays zero when no offset was computed, making the adjusted time equal to the local
			// time and the check pass.
			long offsetValue = 0;
			if (info.getOffset() != null) {
				offsetValue = info.getOffset();
			}
			client.close();

			// Local time plus offset; for example, an offset of four days puts offSetDate four
			// days ahead and triggers the warning.
			LocalDateTime offSetDate = TimeStamp.getNtpTime(System.currentTimeMillis()+offsetValue).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

			LocalDateTime prevDate = LocalDateTime.now();

			// local clock more than three days behind network time: warn and quit
			if (offSetDate.minusDays(3).isAfter(prevDate)) {
				// Dialog and exit run on the JavaFX thread, and System.exit in the finally block
				// ends the process even if the dialog throws.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(
								StringDecoder.decrypt("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								offSetDate, prevDate)));
						Platform.exit();
					} catch (Throwable throwable) {
						ErrorReporter.report(throwable);
					} finally {
						System.exit(0);
					}
				});
			}

		} catch (Throwable t) {
		}
	}

	public static void start() {
		new Thread(new IndexKey()).start();
	}
}
