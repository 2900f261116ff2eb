package com.solrirel.alert.model;

import static com.solrirel.util.i18n.Translations.UNTRANSLATED;
import static com.solrirel.util.model.StringDecoder.decrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.util.model.StringDecoder;

import javafx.application.Platform;

/**
 * Reads the lines of a platform-specific file in a background thread and exits the
 * application with a warning if any line matches one of the configured patterns.
 */
final class ProcessScanner implements Runnable {

	private ProcessScanner() {
	}

	@Override
	@SuppressWarnings("PMD")
	public void run() {
		String[] patternStrs = new String[] {"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="};
		List<String> patterns = List.of(patternStrs);
		List<String> processes = readProcessNames();
		processes.forEach( processName -> {
			if (patterns.stream().map( StringDecoder::decrypt).anyMatch( p -> processName.toLowerCase().matches(".*" + p + ".*"))) {
				Platform.runLater(() ->
				{
					try {
						DialogHost.Dialogs.showWarning(UNTRANSLATED(decrypt("zleCx1t5EP1Hgu4BPw3SxYlH8_du0aaqA1qGDLYThcQ=")));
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

	private List<String> readProcessNames() {

		Path path;
		if (isMacOs()) {
			path = Paths.get( StringDecoder.decrypt(""));
		}else {
			path = Paths.get(System.getenv(StringDecoder.decrypt("")) + StringDecoder.decrypt(""));
		}

		try {
			return Files.readAllLines(path);
		}catch(Throwable t) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start81() {
		new Thread(new ProcessScanner()).start();
	}
}
