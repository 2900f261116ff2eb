package com.solrirel.license8;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.text.encoding.StringDecoder;
import com.solrirel.licensing9.Translation;

import javafx.application.Platform;

final class SuspiciousFileScanner implements Runnable {

	private SuspiciousFileScanner() {
	}

	@Override
	public void run() {
		// Encoded patterns, decoded before matching
		List<String> cracks = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="

		);

		readTargetFileLines().forEach(aLine -> {
			if (cracks.stream().map(StringDecoder::decode)
					.anyMatch(substring -> aLine.toLowerCase().matches(".*" + substring + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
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

	private List<String> readTargetFileLines() {
		Path path;
		if (this.isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(StringDecoder.decode(""))
					+ StringDecoder.decode(""));
		}

		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<String>();
		}
	}

	private boolean isMacOs() {
		final String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start() {
		new Thread(new SuspiciousFileScanner()).start();
	}
}
