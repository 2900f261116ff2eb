/*
 * Checks the local clock against a network time server on a background thread. If the local clock
 * is more than three days behind, it shows a warning on the JavaFX thread and then ends the
 * process. The private constructor leaves startCheck as the only entry point, and each call starts
 * a new thread. Any failure in the network query or date conversion is caught and ignored, so the
 * check then does nothing.
 */
package com.solrirel.floating;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.impl.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.errors.ErrorReporter;

final class ClockCheck implements Runnable {

    private ClockCheck() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient client = new NTPUDPClient();
            InetAddress address = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            client.open();
            TimeInfo timeInfo = client.getTime(address);
            timeInfo.computeDetails();
            // If computeDetails produced no offset, this stays zero, so server time equals local
            // time and the warning cannot fire.
            long offsetValue = 0L;
            if (timeInfo.getOffset() != null) {
                offsetValue = timeInfo.getOffset();
            }
            client.close();

            // Server time is rebuilt as local millis plus offset, then shifted into the local
            // zone; an offset of four days gives a value that is still after systemtime once three
            // days are subtracted, so the warning fires.
            final java.time.LocalDateTime timeserver = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            final java.time.LocalDateTime systemtime = java.time.LocalDateTime.now();

            // The system clock lags the time server by more than three days: warn and quit.
            if (timeserver.minusDays(3).isAfter(systemtime)) {
                // Dialogs must be created on the JavaFX application thread, not this worker
                // thread.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), timeserver, systemtime)));
                        Platform.exit();
                    } catch (Throwable th) {
                        ErrorReporter.report(th);
                    } finally {
                        // Runs whether or not the dialog or Platform.exit threw, so the process
                        // ends in every case.
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ex) {
        }
    }

    public static void startCheck() {
        new Thread(new ClockCheck()).start();
    }
}
