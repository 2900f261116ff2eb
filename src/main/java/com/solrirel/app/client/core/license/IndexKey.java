/*
 * Checks on a background thread that the local clock has not been set back against network time,
 * and ends the application with a warning if it lags more than three days. The private constructor
 * leaves startAsync as the only way in; it starts a thread that queries an NTP server. A large lag
 * schedules a dialog and exit on the JavaFX thread. Any failure during the check is swallowed, and
 * the application keeps running.
 */
package com.solrirel.app.client.core.license;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.client.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

final class IndexKey implements Runnable {

    // Compares the local clock with network time and quits when the system date lags more than three days behind
    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decrypt("IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            // Stays 0 when computeDetails gives no offset, which makes ntpTime equal local time so
            // the check cannot trigger.
            long ntpOffsetMillis = 0;
            if (timeInfo.getOffset() != null) {
                ntpOffsetMillis = timeInfo.getOffset();
            }
            timeClient.close();

            // Network time is the local milliseconds plus the NTP offset. For example, a clock set
            // back five days gives an offset of about five days, so ntpTime minus three days is
            // still after systemTime and the exit path runs; a two-day lag does not.
            LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + ntpOffsetMillis).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime systemTime = LocalDateTime.now();

            if (ntpTime.minusDays(3).isAfter(systemTime)) {
                // The dialog and exit run on the JavaFX application thread; the finally block ends
                // the JVM with status 0 even if showing the warning or stopping JavaFX throws.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(
                                String.format(StringDecoder.decrypt("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, systemTime)
                        ));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    private IndexKey() {
    }

    public static void startAsync() {
        // Each call starts a new thread that inherits the daemon status of the calling thread.
        new Thread(new IndexKey()).start();
    }
}
