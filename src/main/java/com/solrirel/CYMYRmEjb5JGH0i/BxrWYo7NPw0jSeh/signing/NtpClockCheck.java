package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;

final class NtpClockCheck implements Runnable {
	private NtpClockCheck() {
	}

	@Override
	public void run() {
		try {
			String TIME_SERVER = StringDecoder.decode("");
			NTPUDPClient timeClient = new NTPUDPClient();
			InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
			timeClient.open();
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			timeInfo.computeDetails(); // compute offset/delay if not already done
			long offset = 0;
			if (timeInfo.getOffset() != null) {
				offset = timeInfo.getOffset();
			}
			timeClient.close();
			
			LocalDateTime remoteTime = TimeStamp.getNtpTime(System.currentTimeMillis() + offset).getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();
			LocalDateTime localTime = LocalDateTime.now();
			if (remoteTime.minusDays(3).isAfter(localTime)) {
				Platform.runLater(()->{
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
							      String.format(
							        StringDecoder.decode(""),
							        remoteTime,
							        localTime)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					}finally {
						System.exit(0);
					}				
				});
			}
		} catch (Throwable ignore) {
		}
	}

	public static void start6() {
		new Thread(new NtpClockCheck()).start();
	}
}
