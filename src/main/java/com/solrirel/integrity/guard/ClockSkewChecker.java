package com.solrirel.integrity.guard;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.license4.Messages;
import com.solrirel.common.guard.StringDecoder;
import com.solrirel.licensing.DialogHost;

final class ClockSkewChecker implements Runnable {

    private ClockSkewChecker() {
    }

    @Override
    public void run() {
        try {
            // Create an NTP client
            NTPUDPClient timeClient = new NTPUDPClient();
            // Specify the NTP server to query
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
            // Open a connection
            timeClient.open();
            // Send request and get response
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // Compute details
            timeInfo.computeDetails();
            // Offset between the local clock and the server's time
            long internetTime = 0;

            if (timeInfo.getOffset() != null) {
                internetTime = timeInfo.getOffset();
            }

            // Close the connection
            timeClient.close();
            var adjustedNtpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + internetTime);

            LocalDateTime ldt = adjustedNtpTime.getDate().toInstant().atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            var sysTime = LocalDateTime.now();

            //check whether the system clock is behind by more than 3 days
            if (ldt.minusDays(3).isAfter(sysTime)) {
                Platform.runLater(() -> {
                    try {
                        DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(
                                String.format(StringDecoder.decode(""), ldt, sysTime)));
                        Platform.exit();
                    } catch (Throwable ex) {
                        com.solrirel.license5.ErrorReporter.report(ex);
                    } finally {
                        System.exit(0);
                    }
                });
            }

        } catch (Throwable ex) {
            // errors are ignored
        }
    }

    public static void start() {
        (new Thread(new ClockSkewChecker())).start();
    }
}
