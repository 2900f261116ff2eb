/*
 * Checks once, on its own thread, whether the local clock lags the time reported by a network time
 * server by more than three days, and ends the application if it does. startCheck starts the
 * thread. run asks the server for its time over NTP, adds the measured offset to the local
 * millisecond clock, and compares the result with LocalDateTime.now. The warning dialog and the
 * exit are handed to the JavaFX application thread through Platform.runLater.
 */
package com.solrirel.crypto;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ClockSkewChecker implements Runnable {

    /**
     * The private constructor means that startCheck is the only way to create and run an instance.
     */
    private ClockSkewChecker() {

    }

    @Override
    public void run() {
        try {
            NTPUDPClient client = new NTPUDPClient();
            InetAddress server = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            client.open();
            TimeInfo time = client.getTime(server);
            time.computeDetails();
            // The offset stays 0 when computeDetails leaves it null, so actualTime then equals the
            // local time and the three-day test cannot fire.
            long offset = 0;
            if (time.getOffset() != null) {
                offset = time.getOffset();
            }
            client.close();

            LocalDateTime actualTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset)
                    .getDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();

            LocalDateTime systemTime = LocalDateTime.now();

            // the application quits when the system clock is more than three days behind network time
            if (actualTime.minusDays(3)
                    .isAfter(systemTime)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc=").formatted(actualTime, systemTime)));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        // The exit runs even when the dialog or Platform.exit throws.
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {

        }
    }

    public static void startCheck() {
        new Thread(new ClockSkewChecker())
                .start();
    }

}
