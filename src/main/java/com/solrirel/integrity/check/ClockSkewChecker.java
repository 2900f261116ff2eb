/*
 * Compares the local clock with time fetched from an NTP server and, if the local clock is more
 * than three days behind, shows a warning on the JavaFX thread and ends the process. startAsync is
 * the only way to create and run a checker, always on a new thread, so the network round trip
 * never blocks the caller.
 */
package com.solrirel.integrity.check;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class ClockSkewChecker implements Runnable
{
    private ClockSkewChecker()
    {
    }

    @Override
    public void run()
    {
        try
        {
            NTPUDPClient timeClient = new NTPUDPClient();
            InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode( "IoDhrKHjETE4fLu57Qq2Gg==" ) );
            timeClient.open();
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            timeInfo.computeDetails();
            // The offset stays 0 when the response carries none, making the network time equal to
            // local time, so no warning follows.
            long offset = 0;
            if (timeInfo.getOffset() != null)
            	offset = (timeInfo.getOffset()).longValue();
            timeClient.close();

            // Network time is local milliseconds plus the offset, converted to the system zone.
            // Example: an offset of four days puts ntpTime four days after localNow, and the
            // three-day test below fires.
            LocalDateTime ntpTime = TimeStamp.getNtpTime( System.currentTimeMillis() + offset ).getDate().toInstant().atZone( ZoneId.systemDefault() ).toLocalDateTime();
            LocalDateTime localNow = LocalDateTime.now();

            // local clock set back by more than three days: warn and exit
            if( ntpTime.minusDays(3 ).isAfter( localNow )){
                // Dialog work is queued onto the JavaFX thread; the finally block ends the JVM
                // even if the dialog or Platform.exit throws.
                Platform.runLater(()->{
                    try
                    {
                        Dialogs.showWarning(Translation.UNTRANSLATED(String.format( StringDecoder.decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, localNow )));
    
                        Platform.exit();
                    }
                    catch(Throwable thw)
                    {
                        ErrorReporter.report( thw );
                    }
                    finally
                    {
                        System.exit( 0 );
                    }
                });
            }
        }
        catch( Throwable thw )
        {
            // failures of the time check are ignored
        }
    }

    public static void startAsync()
    {
        // Each call starts a fresh thread with its own checker instance.
        new Thread( new ClockSkewChecker() ).start();
    }
}
