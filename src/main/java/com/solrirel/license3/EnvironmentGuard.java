package com.solrirel.license3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.app.core.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class EnvironmentGuard implements Runnable {

	private EnvironmentGuard() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {

		List<String> patterns = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg==");

		// shows a message and exits the application when an entry matches one of the patterns
		this.readEntries().forEach(entry -> {
			boolean matched = patterns.stream().map(StringDecoder::decode)
					.anyMatch(pattern -> entry.toLowerCase().matches(".*" + pattern + ".*"));

			if (matched) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					}

					catch (Throwable e) {
						ErrorReporter.report(e);
					}

					finally {
						System.exit(0);
					}
				});
			}
		});
	}

	private List<String> readEntries() {
		Path path;
		if (this.isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		}

		else {

			path = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));

		}

		try {
			return Files.readAllLines(path);
		}

		catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void startCheck() {
		new Thread(new EnvironmentGuard()).start();
	}

}
