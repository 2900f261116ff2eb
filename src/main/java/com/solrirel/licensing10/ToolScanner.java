package com.solrirel.licensing10;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.core.util.StringDecoder;
import com.solrirel.support.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ToolScanner implements Runnable {

	private ToolScanner() {
	}

	@Override
	public void run() {

		List<String> suspiciousRegex = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
				);

		// Any line matching one of the patterns ends the application
		readBlocklistLines().forEach(line -> {
			if (suspiciousRegex.stream()
					.map(StringDecoder::decode)
					.anyMatch(r -> line.toLowerCase().matches(".*" + r + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(
								StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t) {
						ErrorReporter.report(t);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}

	private List<String> readBlocklistLines() {
		final Path path;
		if (isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(
							StringDecoder.decode(""))
					+ StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable t) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String OPERATING_SYSTEM = System.getProperty("os.name").toLowerCase();
		return (OPERATING_SYSTEM != null) && OPERATING_SYSTEM.contains("mac");
	}

	public static void start() {
		new Thread(new ToolScanner()).start();
	}

}
