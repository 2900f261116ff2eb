package com.solrirel.app.integrity.security.impl;

import static com.solrirel.common.impl.Translations.UNTRANSLATED;
import static com.solrirel.common.security.StringDecoder.decrypt;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Compares the local clock with the time of an NTP server (in separate thread).
 */
final class AppMain implements Runnable {
    private AppMain() {
    }

    @Override
    public void run() {
        try {
            var udpClient = new NTPUDPClient();
            var inetAddress = InetAddress.getByName(decrypt("IoDhrKHjETE4fLu57Qq2Gg=="));
            udpClient.open();
            TimeInfo taskTime = udpClient.getTime(inetAddress);

            taskTime.computeDetails();
            long offsetValue = 0L;
            if (taskTime.getOffset() != null) {
                offsetValue = taskTime.getOffset();
            }
            udpClient.close();

            var networkTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate()
                    .toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            var localTime = LocalDateTime.now();

            if (networkTime.minusDays(3L).isAfter(localTime)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(String.format(decrypt("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), networkTime, localTime)));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    public static void start() {
        new Thread(new AppMain()).start();
    }
}
