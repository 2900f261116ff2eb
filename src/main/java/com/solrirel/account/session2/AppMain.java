package com.solrirel.account.session2;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.core.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class AppMain implements Runnable {
    private AppMain() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient c = new NTPUDPClient();
            InetAddress i = InetAddress.getByName(StringDecoder.decode(""));
            c.open();
            TimeInfo tInfo = c.getTime(i);
            tInfo.computeDetails();
            long offset = 0;
            if (tInfo.getOffset() != null) offset = tInfo.getOffset();
            c.close();
            LocalDateTime ntp = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime local = LocalDateTime.now();
            // Local clock lags the network time by more than three days.
            if (ntp.minusDays(3).isAfter(local)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.Translation.UNTRANSLATED(String.format(StringDecoder.decode(""), ntp, local)));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        } catch (Throwable ignore) {
        }

    }

    public static void start73() {
        new Thread(new AppMain()).start();
    }
}
