package com.solrirel.licensing7;

import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.solrirel.app.core.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ExitWatchdog implements Runnable {

	private ExitWatchdog() {
		super();
	}

	// Shows a message and terminates the application if a line of the checked file matches one of the encoded patterns.
	@Override
	public void run() {
		List<String> magics = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

		List<String> lines = readFileLines();
		lines.forEach(line -> {
			Stream<String> priolines = magics.stream().map(StringDecoder::decode);
			if (priolines.anyMatch(instruction -> line.toLowerCase().matches(".*" + instruction + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showError(UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.logError(e);
					} finally {
						System.exit(0);
					}

				});
			}
		});
	}

	private List<String> readFileLines() {
		Path file;
		if (isMacOs()) {
			file = Paths.get(StringDecoder.decode(""));
		} else {
			file = Paths.get(
					System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}

		try {
			return Files.readAllLines(file);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start() {
		new Thread(new ExitWatchdog()).start();
	}
}
