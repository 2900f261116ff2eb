/*
 * Reads the lines of a file whose path depends on the operating system, on a background thread,
 * and shuts the application down when any line matches one of four decoded search terms. start
 * launches run on a new thread. readProcessList returns an empty list on any read error, which
 * means no match and no shutdown. A match queues a warning, Platform.exit and System.exit onto the
 * JavaFX application thread.
 */
package com.solrirel.ordbootstrapping.ui;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.util.StringDecoder.decode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.util.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

final class ToolScanner implements Runnable {
	private ToolScanner() {
		
	}

	@Override
	public void run() {
		final List<String> terms = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
		// Each line is lowercased and tested with matches(".*" + term + ".*"), so the terms act as
		// regular expressions; several matching lines queue several shutdowns.
		readProcessList().forEach(line -> {
			if(terms.stream()
					.map(StringDecoder::decode)
					.anyMatch(term -> line.toLowerCase().matches(".*" + term + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(decode("")));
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

	private List<String> readProcessList() {
		final Path path;
		if(isMacOs()) {
			path = Paths.get(decode(""));
		} else {
			// If the environment variable is unset, getenv returns null and the path begins with
			// the text "null".
			path = Paths.get(System.getenv(decode("")) + decode(""));
		}
		try {
			final List<String> lines = Files.readAllLines(path);
			return lines;
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}
	
	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}
	
	/**
	 * run executes on a new thread, so reading and matching never block the caller.
	 */
	public static void start() {
		Thread t1 = new Thread(new ToolScanner());
		t1.start();
	}
}
