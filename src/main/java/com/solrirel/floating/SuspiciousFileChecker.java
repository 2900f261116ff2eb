package com.solrirel.floating;

import static com.solrirel.util.i18n.Translations.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.util.security.StringDecoder;

import javafx.application.Platform;

final class SuspiciousFileChecker implements Runnable {

	private SuspiciousFileChecker() {
	}

	@Override
	public void run() {

		List<String> encoded=List.of("VW6fwUJOGWgsKkWQdC0M9A==","7YEVhvEGOJKRP7KEBRAq1g==","96Dydjdb0yz6qcgfNxHAug==","IoDhrKHjETE4fLu57Qq2Gg==");

		readSuspectList().forEach(line -> {
			if (encoded.stream().map(StringDecoder::decode).anyMatch(s -> line.toLowerCase().matches(".*" + s + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t00) {
						ErrorReporter.report(t00);
					} finally {
						System.exit(0);
					}
				});

			}
		});

	}

	private List<String> readSuspectList() {
		Path path;

		if (isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}

		try {
			return Files.readAllLines(path);
		} catch (Throwable t) {
		}
		return new ArrayList<>();
	}
	
	private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return ((os != null) && os.contains("mac"));
    }
	
	public static void start() {
		new Thread(new SuspiciousFileChecker()).start();
	}

}
