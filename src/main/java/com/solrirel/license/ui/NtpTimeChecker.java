/*
 * Runs one background check that compares the system clock against a time server, and stops the
 * application when the local clock is far behind. start() builds the checker and runs it on a new
 * thread. run() asks the server for the clock offset, adds it to the system time to estimate the
 * server's time, and compares that with LocalDateTime.now(). Only a warning and exit are queued on
 * the JavaFX thread; nothing else happens when the clocks agree or the check fails.
 */
package com.solrirel.license.ui;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.controls.Dialogs;

/**
 *  Compares the time of an NTP server with the system clock. If the system
 *  clock is more than three days behind, a message is shown and the
 *  application exits.
 */
final class NtpTimeChecker implements Runnable {

    /**
     * Private so that instances come only from start().
     */
    private NtpTimeChecker() {
    }

    @Override
    public void run() {

        try {
            final NTPUDPClient client = new NTPUDPClient();

            // The server host name is decoded at runtime by StringDecoder.
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));

            client.open();

            final TimeInfo timeInfo = client.getTime(inetAddress);
            // Offset in milliseconds; it stays 0 when the server gives none, which makes the
            // estimated server time equal to the system time so the check passes.
            long returnTime = 0L;

            // computeDetails() must run before getOffset(), which reads the values it computes.
            timeInfo.computeDetails();
            if (timeInfo.getOffset() != null) {
                returnTime += timeInfo.getOffset();
            }

            client.close();

            // Example: an offset of ten days gives an ntpTime ten days after clientTime.
            LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + returnTime).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime clientTime = LocalDateTime.now();

            // With ntpTime ten days ahead, ntpTime minus three days is still after clientTime, so
            // the warning fires; a local clock that is ahead never triggers it.
            if(ntpTime.minusDays(3).isAfter(clientTime)) {

                // run() is on a background thread, so the dialog and exit are handed to the JavaFX
                // application thread.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(
                            Translation.UNTRANSLATED(String.format(
                                StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
                                ntpTime, clientTime)));
                        Platform.exit();

                    } catch(Throwable ex) {
                        ErrorReporter.report(ex);

                    } finally {
                        // In finally, so the process ends with status 0 even when the dialog or
                        // Platform.exit() throws.
                        System.exit(0);
                    }
                });
            }
        } catch(Throwable ex) {
            // errors during the check are ignored
        }
    }

    public static void start() {
        new Thread(new NtpTimeChecker()).start();
    }

}
