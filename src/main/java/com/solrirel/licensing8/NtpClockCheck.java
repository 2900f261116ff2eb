/*
 * Compares the system clock with network time from an NTP server, using Apache Commons Net. When
 * the system clock is more than three days behind, it shows a warning and ends the application.
 * The check runs once on its own thread, started by startAsync, and any failure during the query
 * or comparison is swallowed, so the application then keeps running.
 */
package com.solrirel.licensing8;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.diagnostics.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpClockCheck implements Runnable {

    private NtpClockCheck() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // computeDetails must run before getOffset, which gives the clock offset in
            // milliseconds.
            timeInfo.computeDetails();
            // A missing offset counts as zero, so network time equals system time and no exit
            // follows.
            long offsetValue = 0;
            if (timeInfo.getOffset() != null) {
                offsetValue = timeInfo.getOffset();
            }
            timeClient.close();

            // Network time is the current system time plus the offset. Example: an offset of four
            // days puts ntpTime four days ahead, and minus three days it is still after
            // systemTime, so the check fires.
            LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime systemTime = LocalDateTime.now();

            // Exits when the system clock lags the network time by more than three days.
            if (ntpTime.minusDays(3).isAfter(systemTime)) {
                // The dialog and Platform.exit run on the JavaFX application thread rather than
                // this worker thread.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, systemTime)));
                        Platform.exit();
                    } catch (Throwable ignored) {
                        ErrorReporter.report(ignored);
                    } finally {
                        // Exit in finally so the process stops even when the dialog or
                        // Platform.exit throws.
                        System.exit(0);
                    }
                });
            }

        } catch (Throwable ignored) {
        }
    }

    public static void startAsync() {
        // A separate thread keeps the network query from blocking the caller.
        new Thread(new NtpClockCheck()).start();
    }
}
