package com.solrirel.calculation.task;

import static com.solrirel.license4.Messages.Translation.UNTRANSLATED;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;

final class ApplicationMain3 implements Runnable {

    private ApplicationMain3() {

    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            long offset = 0;
            if (timeInfo.getOffset() != null) {
                offset = timeInfo.getOffset();
            }
            timeClient.close();
            /**
             * Extract NTP Time.
             * Add current system time.
             * */
            LocalDateTime ntp = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime now = LocalDateTime.now();
            if (ntp.minusDays(3).isAfter(now)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(String.format(StringDecoder.decode
                                ("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntp, now)));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable t) {
        }
    }

    public static void startCheck() {
        new Thread(new ApplicationMain3()).start();
    }

}
