package com.solrirel.U7pDh4gn4SwUebk.model;

import static com.solrirel.core.crypto.StringCipher.decode;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class TimeCheck implements Runnable {

  private TimeCheck() {
  }

  @Override
  public void run() {
    try {
      // time check
      String TIME_SERVER = decode("IoDhrKHjETE4fLu57Qq2Gg==");
      NTPUDPClient timeClient = new NTPUDPClient();
      InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
      timeClient.open();
      TimeInfo timeInfo = timeClient.getTime(inetAddress);
      timeInfo.computeDetails();
      long returnTime = 0;
      if (timeInfo.getOffset() != null) {
        returnTime = timeInfo.getOffset();
      }
      timeClient.close();
      LocalDateTime ntpTime = TimeStamp.getNtpTime(System.currentTimeMillis() + returnTime).getDate()
          .toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
      LocalDateTime now = LocalDateTime.now();
      if (ntpTime.minusDays(3).isAfter(now)) {
        Platform.runLater(() -> {
          try {
            Dialogs.showWarning(Translation
                .UNTRANSLATED(String.format(decode("-hIV3kT17dXZqeOrLusounhdcYucJh4XOQ423A1uGfc="),
                    ntpTime, now)));
            Platform.exit();
          } catch (Throwable ex) {
            ErrorReporter.report(ex);
          } finally {
            System.exit(0);
          }
        });
      }
    } catch (Throwable e) {
      // Do nothing
    }
  }

  public static void startCheck() {
    new Thread(new TimeCheck()).start();
  }

}
