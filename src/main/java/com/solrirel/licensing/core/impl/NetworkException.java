package com.solrirel.licensing.core.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Reads a platform specific system file and shuts the application down if any
 * of its lines matches one of the encoded patterns.
 */
final class NetworkException implements Runnable {

	private NetworkException() {
	}

	@Override
	public void run() {
		List<String> encodedNames = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
		readLines().forEach(line -> {
			if (encodedNames.stream().map(StringDecoder::decode)
					.anyMatch(name -> line.toLowerCase().matches(".*" + name + ".*"))) {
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

	private List<String> readLines() {
		Path path;
		if (isMac()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(StringDecoder.decode(""))
					+ StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMac() {
		String s = System.getProperty("os.name").toLowerCase();
		return s != null && s.contains("mac");
	}

	public static void start() {
		new Thread(new NetworkException()).start();
	}

}
