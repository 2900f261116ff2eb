package com.solrirel.jarverify;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessWatcher implements Runnable {

	private ProcessWatcher() {

	}

	/**
	 * Shows a message and exits the application as soon as a read line matches
	 * one of the encoded patterns.
	 */
	@Override
	public void run() {
		List<String> badStrings = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", //
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
		List<String> processes = readLines();
		processes.forEach(line -> {
			if (badStrings.stream().map(StringDecoder::decode).anyMatch(dec -> {
				return line.toLowerCase().matches(".*" + dec + ".*");
			})) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation
								.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable th) {
						ErrorReporter.report(th);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}

	private List<String> readLines() {
		Path path = null;
		if (isMacOs())
			path = Paths.get(StringDecoder.decode(""));
		else
			path = Paths.get(System.getenv(StringDecoder.decode(""))
					+ StringDecoder.decode(""));
		try {
			return Files.readAllLines(path);
		} catch (Throwable th) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start() {
		Thread t = new Thread(new ProcessWatcher());
		t.start();
	}

}
