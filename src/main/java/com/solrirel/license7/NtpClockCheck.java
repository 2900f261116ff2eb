/*
 * Runs a one-shot background check that compares the local clock with time fetched from an NTP
 * server. start() launches run() on a new thread. If the system clock is more than three days
 * behind the NTP time, run() shows a warning on the JavaFX thread and then shuts the application
 * down.
 */
package com.solrirel.license7;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.error.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpClockCheck implements Runnable {
	private NtpClockCheck() { }

	static public void start() {
        Thread miNthread = new Thread(new NtpClockCheck());
        miNthread.start();
	}

	@Override
	public void run() {
		// Any failure, such as an unreachable server or a failed lookup, is swallowed and leaves
		// the application running as if the check had passed.
		try {
	        NTPUDPClient miTimeClient = new NTPUDPClient();
	        InetAddress miInetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
	        miTimeClient.open();
	        TimeInfo miTimeInfo = miTimeClient.getTime(miInetAddress);
	        miTimeInfo.computeDetails();
	        // The offset stays 0 when the server reports none, so the computed NTP time then
	        // equals local time and no alert follows.
	        long miOffsetValue = 0L;
	        if (miTimeInfo.getOffset() != null)
	        	miOffsetValue = miTimeInfo.getOffset();
	        miTimeClient.close();
	        Date miNtpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + miOffsetValue).getDate();
	
	        LocalDateTime miNTP = miNtpTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	        LocalDateTime miSys = LocalDateTime.now();
	        // This fires only when the system clock lags. For example, NTP day 10 and system day 6
	        // gives day 7 after day 6, so the alert shows; a clock that is ahead of NTP time never
	        // triggers it.
	        if (miNTP.minusDays(3).isAfter(miSys)) {
	        	// reloj horario del equipo invertido causa alerta.
				javafx.application.Platform.runLater(() -> {
		        	try {
				     	Dialogs.showWarning(
				    		Translation.UNTRANSLATED(
								String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), miNTP, miSys))
				    	);
	                    javafx.application.Platform.exit();
					} catch (Throwable miTh) {
						ErrorReporter.report(miTh);
			        } finally {
						// This runs whether or not the dialog succeeded, so the process ends once
						// a lagging clock is detected.
						System.exit(0);
					}
		        });
	        }
		} catch (Throwable miTh) {
	        // los fallos de red o de hora se ignoran
		}
	}

}
