/*
 * Compares local time with time from a network time server on a background thread; when the local
 * clock is more than three days behind, it shows a warning on the JavaFX thread and ends the
 * process, while any failure in the lookup skips the check.
 */
package com.solrirel.integrity10;

import static com.solrirel.common.crypto.StringDecoder.decode;
import static com.solrirel.licensing9.Translation.UNTRANSLATED;
import static com.solrirel.errors.ErrorReporter.report;
import static com.solrirel.licensing.DialogHost.showWarning;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class ClockCheck implements Runnable {

    private ClockCheck() {
    }

    // Shuts the application down when the local clock is more than three days behind network time.
    @Override
    public void run() {
        try {
            NTPUDPClient client = new NTPUDPClient();
            InetAddress address = InetAddress.getByName(decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            client.open();
            TimeInfo timeInfo = client.getTime(address);
            timeInfo.computeDetails();
            // Stays zero if the reply yields no offset, so the adjusted time equals local time and
            // the check cannot fire.
            long offset = 0;
            if (timeInfo.getOffset() != null) {
                offset = timeInfo.getOffset();
            }
            client.close();
            // Example: a clock five days slow gives an offset near +432,000,000 ms, so now is five
            // days ahead of time and now minus three days is still after it.
            LocalDateTime now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime time = LocalDateTime.now();
            if (now.minusDays(3).isAfter(time))
                Platform.runLater(() -> {
                    try {
                        showWarning(
                                UNTRANSLATED(String.format(
                                        decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
                                        now,
                                        time)));
                        Platform.exit();
                    } catch (Throwable e) {
                        report(e);
                    } finally {
                        // Runs even when the warning or the JavaFX exit throws, so the process
                        // still ends once the lag is found.
                        System.exit(0);
                    }
                });

        } catch (Throwable e) {
            // ignore
        }
    }

    public static void startCheck() {
        // A separate thread keeps the network round trip off the caller's thread.
        new Thread(new ClockCheck()).start();
    }

}
