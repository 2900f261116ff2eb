package com.solrirel.BxrWYo7NPw0jSeh.license;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.util.strings.StringDecoder;

final class NtpTimeCheck implements Runnable {


    private NtpTimeCheck() {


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

            LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime systemTime = LocalDateTime.now();

            // the system clock is more than three days behind the network time
            if (ntpTime.minusDays(3).isAfter(systemTime)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode(""), ntpTime, systemTime)));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }

        } catch (Throwable t) {
            // ignore
        }
    }

    public static void start4() {
        new Thread(new NtpTimeCheck()).start();
    }
}
