/*
 * Runs a background check that asks an NTP server for this machine's clock offset; if the
 * offset-corrected time is more than three days ahead of the local clock, it shows a warning on
 * the JavaFX thread and ends the process. startCheck starts the check on its own thread, and any
 * throwable during the check ends it without further effect.
 */
package com.solrirel.cbsem.bootstrap;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.gui.skins.StringDecoder;
import com.solrirel.logging.ErrorReporter;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class ApplicationMain2 implements Runnable {

	private ApplicationMain2() {
	}

    @Override
    public void run() {
		        // NTP서버에서 시간을 가져와서 컴퓨터 시간과 비교해서 3일 이후이면 접속 막기.
        try {
		NTPUDPClient timeClient = new NTPUDPClient();
		// The server host name is decoded from an encoded string at runtime.
		InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
		timeClient.open();
		TimeInfo timeInfo = timeClient.getTime(inetAddress);
		timeInfo.computeDetails();
		long serverTime = 0; 
		// The offset is null when computeDetails cannot work one out; serverTime then stays 0,
		// ntptime equals local time and the three-day test below cannot pass.
		if(timeInfo.getOffset() != null) serverTime =  timeInfo.getOffset();
		timeClient.close();
		// The offset in milliseconds is added to the local clock and converted to a LocalDateTime
		// in the system zone, e.g. an offset of 4 days (345,600,000 ms) puts ntptime 4 days ahead,
		// so ntptime minus 3 days is still after nowtime and the app exits.
		LocalDateTime ntptime = TimeStamp.getNtpTime(System.currentTimeMillis() +serverTime).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

		LocalDateTime nowtime = LocalDateTime.now();

		// NTP서버에서 가져온 시간(-3일이 더 유효함) 보다 로컬 시간이 이전 경우
		if (ntptime.minusDays(3).isAfter(nowtime)) {
			// Dialogs must run on the JavaFX thread; the finally block calls System.exit(0) even
			// if the dialog or Platform.exit throws.
			Platform.runLater(() -> {
				try {
					Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntptime, nowtime)));
					Platform.exit();
				} catch (Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			});
		}
		} catch(Throwable tr) {
			
		}
    }

    public static void startCheck() {    	
        // Each call starts a new thread running a new check.
        new Thread(new ApplicationMain2()).start();
    }
}
