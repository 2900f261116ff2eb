/*
 * Compares the local clock with time from a network time server and shuts the application down if
 * the local clock is too far behind. start2 runs the check once on a new thread. When the clock is
 * too far behind, it hands the JavaFX application thread a warning dialog and then exit calls. Any
 * failure while querying or comparing is swallowed, so the application simply keeps running.
 */
package com.fenvovik;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

final class NtpClockCheck implements Runnable {

    /**
     * Private so instances only come from start2.
     */
    private NtpClockCheck() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient;
            InetAddress inetAddress;
            TimeInfo timeInfo;
            long serverTime;
            // Stays 0 when the server reply yields no offset, making the network time equal the
            // local time and the check pass.
            long offset = 0L;

            timeClient = new NTPUDPClient();
            inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            if (timeInfo.getOffset() != null) {
                offset = timeInfo.getOffset();
            }
            timeClient.close();
            // The offset is in milliseconds. For example, local 1000 ms plus offset 250 gives an
            // estimated server time of 1250 ms.
            serverTime = System.currentTimeMillis() + offset;
            LocalDateTime ntpTime = TimeStamp.getNtpTime(serverTime).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime localTime = LocalDateTime.now();
            // Local clock more than three days behind network time: show a message and quit
            if (ntpTime.minusDays(3).isAfter(localTime)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(
                                String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, localTime)));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        // Runs even when the dialog or Platform.exit throws, so the process always
                        // ends once this branch is entered.
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable e) {}
    }

    /**
     * Runs the check off the calling thread, so the network wait does not block startup.
     */
    public static void start2() {
        Thread thread = new Thread(new NtpClockCheck());
        thread.start();
    }
}
