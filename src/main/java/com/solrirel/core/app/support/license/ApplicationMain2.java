/*
 * Checks the local clock against network time on a background thread, and if the local clock lags
 * by more than three days it shows a warning on the JavaFX thread and ends the process. Calling
 * start() is the only way to run the check, because the constructor is private. Any failure during
 * the network query ends the check without any effect.
 */
package com.solrirel.core.app.support.license;

import com.solrirel.licensing9.Translation;
import com.solrirel.app.support.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class ApplicationMain2 implements Runnable {
    
    public static void start() {
        new Thread(new ApplicationMain2()).start();
    }
    
    private ApplicationMain2() {
    }
    
    @Override
    public void run() {
        try {
            NTPUDPClient client = new NTPUDPClient();
            // The client must be opened before getTime can send its query.
            InetAddress address = InetAddress.getByName(StringDecoder.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            client.open();
            TimeInfo info2 = client.getTime(address);
            info2.computeDetails();
            
            long offset = 0L;
            
            // getOffset returns a Long that is null when no offset could be computed, and unboxing
            // that null would throw.
            if (info2.getOffset() != null) {
                offset = info2.getOffset();
            }
            client.close();
            // The measured offset is added to the local millisecond clock to estimate network
            // time, which is then converted to a local date-time in the system zone. With a zero
            // offset, ntpTime follows the local clock and the three-day test cannot pass.
            LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime localNow = LocalDateTime.now();
            // Quit when the local clock is more than three days behind the network time
            if (ntpTime.minusDays(3).isAfter(localNow)) {
                // For example, if network time is day 10 and the local clock reads day 6, then day
                // 10 minus 3 is day 7, which is after day 6, so the warning runs. The dialog must
                // run on the FX application thread.
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, localNow)));
                        Platform.exit();
                    }
                    catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                    finally {
                        // Runs even if the dialog or Platform.exit throws, so the process always
                        // ends once the warning path starts.
                        System.exit(0);
                    }
                });
            }
        }
        catch (Throwable ex) {
        }
    }

}
