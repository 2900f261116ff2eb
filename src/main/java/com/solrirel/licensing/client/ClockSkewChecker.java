package com.solrirel.licensing.client;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.impl.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Compares the system clock with the time of an NTP server and, if the system
 * clock is behind by more than 3 days, shows a message and shuts the
 * application down.
 */
final class ClockSkewChecker implements Runnable {

    private ClockSkewChecker() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            long offsetValue = 0;
            if (timeInfo.getOffset() != null) {
                offsetValue = timeInfo.getOffset();
            }
            timeClient.close();
            LocalDateTime actualTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime reportedTime = LocalDateTime.now();
            if (actualTime.minusDays(3).isAfter(reportedTime)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode(""), actualTime, reportedTime)));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ex) {
        }
    }

    public static void start() {
        new Thread(new ClockSkewChecker()).start();
    }

}
