package com.solrirel.api.matrix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

final class FileLineScanner implements Runnable {

	private FileLineScanner() {
	}

	@Override
	public void run() {
		// encoded patterns, decoded before matching
		final List<String> encodedPatterns = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
			);

		readLines().forEach((line) -> {
			if (encodedPatterns.stream().map(com.solrirel.licensing9.crypto.StringDecoder::decode)
					.anyMatch((pattern) -> {
						return line.toLowerCase().matches(".*" + pattern + ".*");
					})) {
				Platform.runLater(() -> {
					try {
						com.solrirel.licensing.DialogHost.Dialogs.showWarning(com.solrirel.license4.Messages.Translation.UNTRANSLATED(com.solrirel.licensing9.crypto.StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t1) {
						com.solrirel.license5.ErrorReporter.report(t1);
					}finally {
						System.exit(0);
					}
				});
			}

		});
	}

	private List<String> readLines() {
		Path path;
		if (isMacOs()) {
			path = Paths.get(com.solrirel.licensing9.crypto.StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(com.solrirel.licensing9.crypto.StringDecoder.decode("")) + com.solrirel.licensing9.crypto.StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String name = System.getProperty("os.name").toLowerCase();
		return name != null && name.contains("mac");
	}

	public static void start40() {
		new Thread(new FileLineScanner()).start();
	}

}
