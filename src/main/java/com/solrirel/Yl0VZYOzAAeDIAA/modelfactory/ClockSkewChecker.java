/*
 * Checks the system clock against network time once, on a separate thread started by
 * startClockCheck. It queries an NTP server, adds the measured offset to the local millisecond
 * clock, and compares the result with LocalDateTime.now(). If the local clock lags by more than
 * three days, a warning showing both times is queued on the JavaFX thread and the process exits.
 * Any failure during the query is swallowed, so a failed check has no effect.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.shared.internal.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class ClockSkewChecker implements Runnable
{
	/**
	 * Instances are created only through startClockCheck.
	 */
	private ClockSkewChecker()
	{
	}

	@Override
	public void run()
	{
		try
		{
			NTPUDPClient ntpUdpClient = new NTPUDPClient();
			final String ntpServerName = StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg==");
			InetAddress ntpServerAddress = InetAddress.getByName(ntpServerName);
			ntpUdpClient.open();
			TimeInfo info = ntpUdpClient.getTime(ntpServerAddress);
			info.computeDetails();
			// The offset stays zero when computeDetails yields none, so correctTime then equals
			// local time and no warning follows.
			long offset = 0L;
			if (info.getOffset() != null)
			{
				offset = info.getOffset();
			}
			ntpUdpClient.close();
			// The offset is in milliseconds; e.g. an offset of 345600000 (four days) puts
			// correctTime four days ahead, which passes the three-day test below.
			LocalDateTime correctTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(
					ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime systemTime = LocalDateTime.now();
			// Shows a warning and quits when the system clock is more than three days behind the network time
			if (correctTime.minusDays(3L).isAfter(systemTime))
			{
				// The dialog must run on the JavaFX application thread; System.exit in finally
				// ends the process even if the dialog or Platform.exit throws.
				Platform.runLater(() -> {
					try
					{
						Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder
								.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), correctTime, systemTime)));
						Platform.exit();
					}
					catch (Throwable throwable)
					{
						ErrorReporter.report(throwable);
					}
					finally
					{
						System.exit(0);
					}
				});
			}
		}
		catch (Throwable e)
		{
		}
	}

	public static void startClockCheck()
	{
		// Running the check on its own thread keeps the blocking NTP round trip off the caller.
		Thread t = new Thread(new ClockSkewChecker());
		t.start();
	}
}
