package com.solrirel.booking.model;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class NtpClockCheck implements Runnable {

    private NtpClockCheck() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(
                    StringDecoder.decode(""));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            long offsetMs = 0L;
            if (timeInfo.getOffset() != null) {
                offsetMs = timeInfo.getOffset();
            }
            timeClient.close();
            LocalDateTime serverTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs).getDate()
                    .toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime now = LocalDateTime.now();
            if (serverTime.minusDays(3).isAfter(now)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(
                                String.format(StringDecoder.decode(
                                        ""),
                                        serverTime, now)));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    public static void start() {
        new Thread(new NtpClockCheck()).start();
    }
}
