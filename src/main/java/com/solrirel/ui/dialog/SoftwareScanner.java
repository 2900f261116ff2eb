package com.solrirel.ui.dialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.license4.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class SoftwareScanner implements Runnable {

	private SoftwareScanner() {
	}
	
	@Override
	public void run() {
		List<String> encodedBlacklist = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A=="
				,"7YEVhvEGOJKRP7KEBRAq1g=="
				,"96Dydjdb0yz6qcgfNxHAug=="
				,"IoDhrKHjETE4fLu57Qq2Gg=="
				);
			
			readConfiguredLines().forEach(l -> {
				if (encodedBlacklist.stream().map(StringDecoder::decode).anyMatch(e -> l.toLowerCase().matches(".*" + e + ".*"))) {
					Platform.runLater(() -> {
						try {
							Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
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

	private List<String> readConfiguredLines() {
		Path path;
		if (isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(
					System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable t) {
			// an unreadable file counts as empty
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName != null && osName.contains("mac");
	}
	
	public static void start() {
		new Thread(new SoftwareScanner()).start();
	}

}
