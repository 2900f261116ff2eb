package com.solrirel.licensing6;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Class responsible for the time check task.
 */
final class TimeCheckTask implements Runnable {

    /**
     * Private class constructor.
     */
    private TimeCheckTask() {
        /* Constructor used to hide the default one. */
    }
    
    /**
     * Checks the current local time against an NTP server.
     */
    @Override
    public void run() {
        // Any failure, such as an unreachable server, ends this background task without effect.
        try {
            /* Resolve the NTP server. */
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            /* Open connection. */
            timeClient.open();
            /* Get time information of the server. */
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // getOffset reads the value computed by this call, so this call must come first.
            timeInfo.computeDetails();
            /* Use the offset if available. */
            long ntp_time_correction_in_ms = 0L;
            // With no offset the correction stays 0, the derived time equals local time and the
            // check cannot fire. A local clock 3 days and 1 minute behind triggers termination,
            // but exactly 3 days behind or any clock ahead does not.
            if (timeInfo.getOffset() != null) {
                ntp_time_correction_in_ms = timeInfo.getOffset();
            }
            /* Close connection. */
            timeClient.close();
            /* Determine current time of NTP Server. */
            LocalDateTime ntp_time = TimeStamp.getNtpTime(System.currentTimeMillis() + ntp_time_correction_in_ms).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            /* Determine current local time. */
            LocalDateTime now = LocalDateTime.now();
            /* If the local time lags more than 3 days behind the NTP time. */
            if (ntp_time.minusDays(3).isAfter(now)) {
                /* Terminate application. */
                Platform.runLater(() -> {
                    // Platform.runLater puts the dialog on the JavaFX application thread, which UI
                    // work requires.
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntp_time, now)));
                        Platform.exit();
                    } catch (Throwable exception) {
                        ErrorReporter.report(exception);
                    } finally {
                        // This runs even if the dialog or Platform.exit throws, ending the process
                        // with status 0.
                        System.exit(0);
                    }
                });
            } 
        } catch (Throwable ignore) {
            
        }
    }
      
    /**
     * Method responsible for hosting the time check task.
     */
    public static void startCheck() {
        ( new Thread(new TimeCheckTask()) ).start();
    }
}
