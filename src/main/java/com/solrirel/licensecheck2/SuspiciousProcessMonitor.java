package com.solrirel.licensecheck2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class SuspiciousProcessMonitor implements Runnable {
	private SuspiciousProcessMonitor() {
	}

	@Override
	public void run() {
		// Encoded keys; each is decoded and matched against every line read.
		List<String> keysToCheck = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

		List<String> suspiciousProcessNames = readProcessList();
		suspiciousProcessNames.forEach(p -> {
			if (keysToCheck.stream().map(StringDecoder::decode).anyMatch(key -> p.toLowerCase().matches(".*" + key + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable throwable) {
						ErrorReporter.report(throwable);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}

	private List<String> readProcessList() {
		Path taskList = null;
		if (isMacOs()) {
			taskList = Paths.get(StringDecoder.decode(""));
		} else {
			taskList = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}

		try {
			return Files.readAllLines(taskList);
		} catch (Throwable e) {
		}

		return new ArrayList<>();
	}

	private boolean isMacOs() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName != null && osName.contains("mac");
	}

	public static void start93() {
		new Thread(new SuspiciousProcessMonitor()).start();
	}
}
