/*
 * Runs a one-off clock check in the background. It asks a network time server for the offset
 * between that server and the local clock. If the local clock is more than three days behind the
 * time derived from that offset, it shows a warning on the JavaFX thread and ends the process. Any
 * failure during the lookup is caught and ignored, so a failed lookup never stops the application.
 */
package com.solrirel.licensecheck2;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.licensing.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license5.ErrorReporter;

import static com.solrirel.license4.Messages.UNTRANSLATED;

/**
 * The constructor is private, so instances exist only through startCheck.
 */
final class ClockSkewChecker implements Runnable {
    private ClockSkewChecker(){
    }
    @Override
    public void run() {
        try{
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(
                    "IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            // Blocks on a UDP round trip to the resolved server before the offset can be computed.
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            long offset = 0;
            // When no offset is available, offset stays 0, so network time equals the local time
            // and the three-day test below cannot fire.
            if (timeInfo.getOffset() != null) {
                offset = timeInfo.getOffset();
            }
            timeClient.close();
            // Network time is the local milliseconds plus the offset: for example, an offset of
            // +96 hours yields a date four days ahead. It is converted to the system zone so that
            // it can be compared with LocalDateTime.now.
            final LocalDateTime ntpDate = TimeStamp.getNtpTime(System.currentTimeMillis() + offset)
                    .getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            final LocalDateTime systemDate = LocalDateTime.now();
            // Exit when the system clock is more than three days behind the network time
            if (ntpDate.minusDays(3).isAfter(systemDate)){
                // The dialog is a JavaFX call, so it is queued onto the FX application thread
                // instead of running on this worker thread.
                Platform.runLater(()->{
                    try{
                        Dialogs.showWarning(
                            UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpDate, systemDate))
                    );
                        Platform.exit();
                    }catch(Throwable ignored){
                        ErrorReporter.report(ignored);
                    }finally {
                        // Runs whether or not the dialog or Platform.exit threw, so the process
                        // always terminates with status 0 once the skew is detected.
                        System.exit(0);
                    }
                });
            }
        }catch (Throwable ignored){
        }
    }

    /**
     * Returns immediately, because the check runs on its own newly started thread.
     */
    public static void startCheck() {
        new Thread(new ClockSkewChecker()).start();
    }
}
