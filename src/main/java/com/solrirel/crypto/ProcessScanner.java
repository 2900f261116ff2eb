package com.solrirel.crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Exits the application if a line of the read file matches one of the listed
 * patterns.
 */
final class ProcessScanner implements Runnable {
	private ProcessScanner() {
	}

	@Override
	public void run() {
		List<String> blocked = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
		);
		Consumer<? super String> consumer = process -> {
			boolean found = blocked.stream().map(StringDecoder::decode)
					.anyMatch(b -> process.toLowerCase().matches(".*" + b + ".*"));
			if (found) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					} finally {
						System.exit(0);
					}
				});
			}
		};
		loadBlockedNames().forEach(consumer);
	}

	private List<String> loadBlockedNames() {
		Path path;
		if (isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(
					System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName != null && osName.contains("mac");
	}

	public static void startScan() {
		new Thread(new ProcessScanner()).start();
	}
}
