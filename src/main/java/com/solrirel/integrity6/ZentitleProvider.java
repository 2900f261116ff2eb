package com.solrirel.integrity6;

import static com.solrirel.common.crypto.StringDecoder.decode;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ZentitleProvider implements Runnable { 
  
  private ZentitleProvider() {}

  // Exits the application when the network time is more than three days ahead of the local clock
  @Override
  public void run() {
    try {
      NTPUDPClient client = new NTPUDPClient();
      InetAddress inetAddress = InetAddress.getByName(decode("IoDhrKHjETE4fLu57Qq2Gg=="));
      client.open();
      TimeInfo timeInfo = client.getTime(inetAddress);
      timeInfo.computeDetails();
      
      long offset = 0L;
      if (timeInfo.getOffset() != null) {
        offset = timeInfo.getOffset();
      }
      client.close();

      LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset)
          .getDate()
          .toInstant()
          .atZone(ZoneId.systemDefault())
          .toLocalDateTime();
      
      LocalDateTime now = LocalDateTime.now();
      if(ntpTime.minusDays(3).isAfter(now)) {
        Platform.runLater(() -> {
          try {
            Dialogs.showWarning(Translation.UNTRANSLATED(String.format(decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="), ntpTime, now)));
            Platform.exit();
          } catch(Throwable e) {
            ErrorReporter.report(e);
          } finally {
            System.exit(0);
          }
        });
      }
    } catch (Throwable t) {
      // the check is skipped when the time server cannot be reached
    }
  }
  
  public static void start() {
    new Thread(new ZentitleProvider()).start();
  }

}
