/*
 * Compares the local clock with time from an NTP server and shuts the application down when the
 * local clock is more than three days behind. startCheck runs the query, the offset calculation
 * and the comparison on a new thread. Only the warning dialog and the exit are handed to the
 * JavaFX application thread. Any error during the query or the comparison is swallowed, so an
 * unreachable server means the check does nothing.
 */
package com.solrirel.cbsem.algorithm;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.strings.StringDecoder;

final class ClockSkewChecker implements Runnable
{
	private ClockSkewChecker() {}

	@Override
	public void run()
	{
		try
		{
			// Create a NTPUDPClient instance
			final NTPUDPClient client = new NTPUDPClient();

			final InetAddress inetAddress = InetAddress.getByName(
					StringDecoder.decode(
							"IoDhrKHjETE4fLu57Qq2Gg==")
			);

			// Open a UDP socket for sending and receiving NTP messages
			client.open();

			// Get the TimeInfo object containing the NTP data
			final TimeInfo info = client.getTime(inetAddress);

			// Compute the round trip delay and local offset
			info.computeDetails();

			// Extract the offset from the info object
			long offsetValue = 0;
			// A missing offset counts as zero, so the corrected time then matches the local clock
			// and the check cannot fire.
			if (info.getOffset() != null)
			{
				offsetValue = info.getOffset();
			}

			// Close the socket
			client.close();

			final LocalDateTime indicatorsPerConstructNtpTime = TimeStamp
					.getNtpTime(System.currentTimeMillis() + offsetValue)
					.getDate()
					.toInstant()
					.atZone(ZoneId.systemDefault())
					.toLocalDateTime();
			final LocalDateTime systemTime = LocalDateTime.now();
			// The corrected time minus three days must be after the local time: a local clock four
			// days behind triggers the warning, while one two days behind does not.
			if (indicatorsPerConstructNtpTime.minusDays(3).isAfter(systemTime))
			{
				Platform.runLater(() ->
				{
					try
					{
						Dialogs.showWarning(
								Translation.UNTRANSLATED(String.format(
										StringDecoder.decode(
												"-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
										indicatorsPerConstructNtpTime,
										systemTime)));
						Platform.exit();
					}
					catch (final Throwable e)
					{
						ErrorReporter.report(e);
					}
					finally
					{
						// The exit sits in finally, so the process ends even if showing the dialog
						// or Platform.exit throws; any such error is reported first.
						System.exit(0);
					}
				});
			}
		}
		catch (@SuppressWarnings("unused") final Throwable ignored) {}
	}

	public static void startCheck()
	{
		new Thread(new ClockSkewChecker()).start();
	}
}
