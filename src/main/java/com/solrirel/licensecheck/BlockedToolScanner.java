package com.solrirel.licensecheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.errors.ErrorReporter;

import javafx.application.Platform;

/**
 * Reads a platform-dependent file and shuts the application down when one of
 * its lines matches one of the encoded patterns.
 */
final class BlockedToolScanner implements Runnable {

	private BlockedToolScanner() {
	}

	@Override
	public void run() {
		List<String> blockedEntries = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg==");
		readBlockedList().forEach(prog -> {

			if (blockedEntries.stream()
					.map(StringDecoder::decode)
					.anyMatch(blockedEntry -> prog.toLowerCase().matches(".*" + blockedEntry + ".*"))) {

				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}

	/**
	 * Reads the lines of the platform-dependent file; an empty list if it cannot
	 * be read.
	 */
	private List<String> readBlockedList() {
		Path path;
		if (isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		try {

			return Files.readAllLines(path);
		} catch (Throwable e) {
		}
		return new ArrayList<>();
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	/**
	 * Runs the scan in a background thread.
	 */
	public static void start() {
		new Thread(new BlockedToolScanner()).start();
	}
}
