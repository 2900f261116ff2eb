/*
 * Compares the local clock once with a time server, on a background thread that start() creates.
 * It estimates the real time as the current system time plus the server's measured offset. If that
 * estimate minus three days is still later than the local clock, it queues a warning on the JavaFX
 * thread and then ends the process. Any failure, such as having no network, ends the check
 * quietly.
 */
package com.solrirel.license.core;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.core.StringDecoder;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Checks the system time against an NTP server to detect clock manipulation.
 */
final class NtpTimeChecker implements Runnable {

	
    private NtpTimeChecker() { }

    @Override
    public void run() {
		try {
			NTPUDPClient zeitClient = new NTPUDPClient();
			
            String zeitServerURL = StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg==");
			InetAddress zeitServerURI = InetAddress.getByName(zeitServerURL);
			zeitClient.open();
			TimeInfo zeitInformation = zeitClient.getTime(zeitServerURI);
			// The offset is only available after computeDetails has run.
			zeitInformation.computeDetails();
			long nachrichtenZeit;
			if (zeitInformation.getOffset() != null) {
				nachrichtenZeit = zeitInformation.getOffset();
			} else {
				// With no offset the estimate equals the local time, so the check cannot trigger.
				nachrichtenZeit = 0;
			}
			zeitClient.close();
			LocalDateTime zeitPunkt = TimeStamp
					.getNtpTime(System.currentTimeMillis() + nachrichtenZeit).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime nun = LocalDateTime.now();
			LocalDateTime nunVor3Tagen = zeitPunkt.minusDays(3);
			// The check only triggers when the local clock runs more than three days behind. A
			// clock five days behind triggers it, while one two days behind or any clock ahead
			// does not.
			if (nunVor3Tagen.isAfter(nun)) {
				Platform.runLater(() -> {
					try {
						String meldungZeitCheck = String.format(
								StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
								zeitPunkt, nun);
						Dialogs.showWarning(UNTRANSLATED(meldungZeitCheck));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						// The process exits even if showing the dialog throws.
						System.exit(0);
					}
				});
			}
		} catch (Throwable t) {
			// Kein Online Zugang
		}
    }

    /**
     * Starts the NTP time check in a separate thread.
     */
    public static void start() {
        new Thread(new NtpTimeChecker()).start();
    }
}
