/*
 * Queries a network time server once on a background thread and compares the corrected clock with
 * the local clock. If the local clock is more than three days behind, it shows a warning on the
 * JavaFX thread and then ends the process. A failure anywhere in the query is swallowed, so an
 * unreachable server leaves the application running. start82 is the only entry point, because the
 * constructor is private.
 */
package com.solrirel.core.core.support.support;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.support.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

final class ApplicationMain2 implements Runnable {

    private ApplicationMain2() {
        // No state
    }

    @Override
    public void run() {



        try {
            NTPUDPClient client = new NTPUDPClient();
            InetAddress timeServer =  InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            client.open();
            TimeInfo timeInfo =
                client.getTime(timeServer);
            timeInfo.computeDetails();
            long ntpOffset = 0L;
            // When the offset is null it stays 0, so tlNtp equals local time and the three-day
            // check cannot fire.
            if (timeInfo.getOffset() != null) {
                ntpOffset = timeInfo.getOffset();
            }

            client.close();
            LocalDateTime tlNtp = TimeStamp.getNtpTime(System.currentTimeMillis() + ntpOffset)
                .getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime tlNow = LocalDateTime.now();
            // Example: network time is the 10th and the local clock reads the 5th; the 10th minus
            // 3 days is the 7th, which is after the 5th, so the warning runs. A local clock that
            // is ahead never triggers it.
            if (tlNtp.minusDays(3L).isAfter(tlNow)) {
                Platform.runLater(() -> {
                    try {
                        DialogHost.showWarning(Messages.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), tlNtp, tlNow)));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        // The finally block ends the process even when showing the dialog or
                        // exiting the platform throws.
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {
        }

    }

    public static void start82() {
        new Thread(new ApplicationMain2()).start();
    }
}
