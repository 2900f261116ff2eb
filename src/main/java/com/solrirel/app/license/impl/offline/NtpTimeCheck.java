/*
 * Compares the local clock with a network time server on a background thread started by start62,
 * and shuts the application down when the local clock lags the server by more than three days. run
 * queries the server over NTP, derives server time from the measured offset, and on a lag
 * schedules a warning dialog on the JavaFX thread followed by exit. Any failure during the query
 * ends the check with nothing shown.
 */
package com.solrirel.app.license.impl.offline;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.text.StringCodec;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class NtpTimeCheck implements Runnable {

    private NtpTimeCheck() {
    }

    @Override
    public void run() {
        try {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringCodec.decode("IoDhrKHjETE4fLu57Qq2Gg=="));
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails(); //compute offset/delay if not already done
            // A missing offset counts as zero, so server time equals local time and the check
            // passes.
            long offsetValue = timeInfo.getOffset() == null ? 0 : timeInfo.getOffset();
            timeClient.close();
            // Server time is current millis plus offset; an offset of four days puts onlineDate
            // four days ahead, and minusDays(3) is still after localDate, so the warning fires.
            LocalDateTime onlineDate = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetValue)
                    .getDate().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime localDate = LocalDateTime.now();
            // the local clock is more than three days behind the network time
            if (onlineDate.minusDays(3).isAfter(localDate)) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format(StringCodec.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), onlineDate, localDate)));
                        Platform.exit();
                    } catch (Throwable ex) {
                        ErrorReporter.report(ex);
                    } finally {
                        // Runs even when the dialog or Platform.exit throws, so the process ends
                        // whatever happens in the dialog.
                        System.exit(0);
                    }
                });
            }
        }catch (Throwable ex) {
            // the check is skipped when the time server cannot be reached
        }
    }

    public static void start62() {
        // Each call starts a separate thread that runs one check.
        new Thread(new NtpTimeCheck()).start();
    }

}
