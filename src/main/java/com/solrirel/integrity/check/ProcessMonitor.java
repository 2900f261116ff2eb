package com.solrirel.integrity.check;

import static com.solrirel.common.util.StringDecoder.decode;
import static com.solrirel.logging.ErrorLogger.logError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessMonitor implements Runnable {

	private ProcessMonitor() {
	}

	@Override
	public void run() {

		// Encoded keywords, decoded before matching
		final List<String> processKeywords = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

		List<String> processNames = readProcessNames();

		processNames.forEach((procName) -> {

			if (processKeywords.stream().map(StringDecoder::decode)
					.anyMatch((procKeyword) -> procName.toLowerCase().matches(".*" + procKeyword + ".*"))) {

				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable e2) {
						logError(e2);
					} finally {
						System.exit(0);
					}
				});

			}
		});
	}

	private List<String> readProcessNames() {
		Path procfsPath;

		if (isMacOs()) {
			procfsPath = Paths.get(decode(""));
		} else {
			procfsPath = Paths.get(
					System.getenv(decode("")) + decode(""));
		}

		try {
			return Files.readAllLines(procfsPath);
		} catch (Throwable th) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		final String osname = System.getProperty("os.name").toLowerCase();
		return osname != null && osname.contains("mac");
	}

	public static void startMonitor() {
		new Thread(new ProcessMonitor()).start();
	}
}
