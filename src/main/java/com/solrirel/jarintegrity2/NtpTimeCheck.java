/*
 * Compares the local clock with a time server's clock on a separate thread started by start60. If
 * the local clock is more than three days behind, it shows a warning on the JavaFX thread and ends
 * the process. Any failure while querying the server is swallowed, so the check then passes
 * silently.
 */
package com.solrirel.jarintegrity2;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.i18n.Translations;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpTimeCheck implements Runnable {
	private NtpTimeCheck() {
	}
	@Override
	public void run() {
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress address = InetAddress
					.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
			client.open();
			TimeInfo info = client.getTime(address);
			// computeDetails must run before getOffset; getOffset stays null when no offset could
			// be derived, and the lag then counts as zero.
			info.computeDetails();
			long offset = 0;
			if (info.getOffset() != null)
				offset = info.getOffset();
			client.close();
			// Adds the offset in milliseconds to local time to estimate the server's time. For
			// example, a local clock 5 days slow gives an offset near +432000000.
			final LocalDateTime ntp = TimeStamp
					.getNtpTime(System.currentTimeMillis() + offset).getDate()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
			final LocalDateTime sys = LocalDateTime.now();
			// the system clock lags the network time by more than three days: warn and quit
			if (ntp.minusDays(3).isAfter(sys))
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translations.UNTRANSLATED(String
								.format(StringDecoder.decode(
										"-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
										ntp, sys)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						// Runs whether the dialog succeeds or throws, so the process always exits
						// once the lag is found.
						System.exit(0);
					}
				});
		} catch (Throwable e) {
		}
	}
	public static void start60() {
		new Thread(new NtpTimeCheck()).start();
	}
}
