/*
 * Runs once on its own thread, asks a time server for the clock offset and, when the
 * network-corrected time is more than three days ahead of the local clock, shows a warning on the
 * JavaFX thread and ends the process. Any failure during the query is swallowed, so an unreachable
 * server means the check simply does not happen.
 */
package com.solrirel.integrity13;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;

/*
 * Compares the system clock with the network time and exits the application
 * when the system clock is more than three days behind.
 */
final class NtpTimeChecker implements Runnable {

    /**
     * Private, so instances come only from startCheck.
     */
    private NtpTimeChecker() {
    }

    @Override
    public void run() {
        try {
            final NTPUDPClient timeClient = new NTPUDPClient();
            final InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            final TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            // Stays 0 when no offset was computed, which makes the corrected time equal the local
            // time, so the check cannot fire.
            long offsetVal = 0L;
            if (timeInfo.getOffset() != null) {
                offsetVal = timeInfo.getOffset();
            }
            timeClient.close();
            // Adds the offset to the local millis: a local clock at day 1 with a four-day offset
            // gives day 5, and day 5 minus three days is day 2, which is after day 1, so the
            // warning path runs.
            final LocalDateTime localTimeSystem = TimeStamp
                .getNtpTime(System.currentTimeMillis() + offsetVal)
                .getDate()
                .toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
            //Testing 3 days behind
            LocalDateTime d = LocalDateTime.now();
            if (localTimeSystem.minusDays(3).isAfter(d)) {
                // Dialogs must be shown on the JavaFX application thread, so the warning is posted
                // there.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder
                            .decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), localTimeSystem, d)));
                        Platform.exit();
                    } catch (Throwable top) {
                        ErrorReporter.report(top);
                    } finally {
                        // Runs even when the dialog throws, so the process ends either way.
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {
            // Failures of the time check are ignored.
        }
    }

    public static void startCheck() {
        // Each call starts a new thread and a new server query.
        new Thread(new NtpTimeChecker()).start();
    }
}
