/*
 * Compares local time against a network time server on a background thread. If the local clock is
 * more than three days behind, it shows a warning on the JavaFX thread and ends the process. Any
 * failure is silently ignored.
 */
package com.solrirel.integrity2;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.DialogHost;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * The private constructor means instances come only from start().
 */
final class NtpTimeCheck implements Runnable {
	private NtpTimeCheck() {}

	@Override
	public void run() {
		try {
			final NTPUDPClient client = new NTPUDPClient();
			final InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
		    client.open();
		    final TimeInfo timeInfo = client.getTime(inetAddress);
		    timeInfo.computeDetails();
		    // Without a server offset, ntpTime equals local time and no warning fires.
		    long offset = 0;
		    if (timeInfo.getOffset() != null)
		    	offset = timeInfo.getOffset();
		    client.close();
		    // The server offset is added to the local millis, so a clock 5 days slow gives an
		    // ntpTime 5 days ahead of now.
		    final LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		    final LocalDateTime now = LocalDateTime.now();
		    // Fires only when local time is more than 3 days behind; a clock running ahead never
		    // triggers it.
		    if (ntpTime.minusDays(3).isAfter(now))
		    	Platform.runLater(() -> { try { DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, now))); Platform.exit(); } catch (Throwable $) { ErrorReporter.report($); } finally {System.exit(0); }});
		} catch (Throwable e) {
			// Failures of the time check are ignored
		}
	}

	/**
	 * Runs on its own thread so the network wait never blocks the caller.
	 */
	public static void start() {
		new Thread(new NtpTimeCheck()).start();
	}
}
