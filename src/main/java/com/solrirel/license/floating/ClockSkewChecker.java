package com.solrirel.license.floating;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.licensing.DialogHost;
import com.solrirel.util.ErrorReporter;

final class ClockSkewChecker implements Runnable {

  private ClockSkewChecker() {
  }

  @Override
  public void run() {
    try {
      NTPUDPClient client = new NTPUDPClient();
      InetAddress inetAddress = InetAddress.getByName(StringDecoder.decode(""));
      client.open();
      TimeInfo timeInfo = client.getTime(inetAddress);
      timeInfo.computeDetails();
      long offset = 0;
      if (timeInfo.getOffset() != null) {
        offset = timeInfo.getOffset();
      }
      client.close();
      LocalDateTime timeFromNtp =
          TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
              .atZone(ZoneId.systemDefault()).toLocalDateTime();
      LocalDateTime currentTime = LocalDateTime.now();
      // the local clock lags the NTP time by more than three days
      if (timeFromNtp.minusDays(3).isAfter(currentTime)) {
        Platform.runLater(() -> {
          try {
            DialogHost.showWarning(Messages.UNTRANSLATED(String
                .format(StringDecoder.decode(""), timeFromNtp, currentTime)));
            Platform.exit();
          } catch (Throwable err) {
            ErrorReporter.report(err);
          } finally {
            System.exit(0);
          }
        });
      }
    } catch (Throwable ignore) {
      // suppress exceptions
    }
  }

  public static void startCheck() {
    new Thread(new ClockSkewChecker()).start();
  }

}
