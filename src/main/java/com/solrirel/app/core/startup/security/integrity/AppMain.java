package com.solrirel.app.core.startup.security.integrity;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.license4.Messages;

final class AppMain implements Runnable {
    private AppMain() {}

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
            long correctedTime = System.currentTimeMillis() + offset;
            LocalDateTime nowUTC = TimeStamp.getNtpTime(correctedTime).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime nowLocal = LocalDateTime.now();
            if (nowUTC.minusDays(3).isAfter(nowLocal)) {
                Platform.runLater(() -> {
                    try {
                        DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(String.format(StringDecoder.decode(""), nowUTC, nowLocal)));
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

    public static void startAsync() {
        new Thread(new AppMain()).start();
    }
}
