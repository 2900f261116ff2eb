/*
 * Compares the local clock with an NTP server on a background thread, and shuts the application
 * down when the local clock lags too far behind. startTimeCheck starts run, which derives network
 * time from the server's offset and, if needed, queues a warning and exit on the JavaFX thread.
 */
package com.solrirel.diagram.core;

import static com.solrirel.diagram.crypto.StringDecoder.decode;
import static com.solrirel.license4.Messages.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.report;
import static java.lang.String.format;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing2.Dialogs;

final class IndexKey implements Runnable {

    private IndexKey() {
    }

    // Exits the application when the NTP time is more than three days ahead of the local clock.
    @Override
    public void run() {

        try {

            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            TimeInfo timeInfo;
            timeClient.open();
            timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            long offsetValue = 0L;
            // A missing offset counts as zero, which makes network time equal local time and the
            // check pass.
            if (timeInfo.getOffset() != null) {

                offsetValue = timeInfo.getOffset();
            }

            timeClient.close();

            LocalDateTime networkTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();

            LocalDateTime localTime = LocalDateTime.now();

            // An offset of four days leaves network time minus three days one day after local
            // time, so shutdown runs; an offset of two days does not.
            if (networkTime.minusDays(3).isAfter(localTime)) {

                Runnable shutdownTask = () -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(
                                format(decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), networkTime, localTime)));
                        Platform.exit();
                    } catch (Throwable t) {
                        report(t);
                    } finally {
                        System.exit(0);
                    }
                };
                // The dialog and Platform.exit need the JavaFX thread, so the task is queued
                // there; System.exit in its finally ends the process either way.
                Platform.runLater(shutdownTask);
            }

        } catch (Throwable e) {

        }
    }

    public static void startTimeCheck() {
        new Thread(new IndexKey()).start();
    }

}
