package com.solrirel.api.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.license4.Messages;
import com.solrirel.base.core.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;

final class ForbiddenSoftwareScanner implements Runnable {


	private ForbiddenSoftwareScanner() {}

	@Override
	public void run() {
		List<String> blocked = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==", 
				"7YEVhvEGOJKRP7KEBRAq1g==", 
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg==");
		loadProcessNames().forEach(process -> {
			if (blocked.stream().map(StringDecoder::decode)
					.anyMatch(test -> process.toLowerCase().matches(".*" + test + ".*"))) {
				Platform.runLater(() -> {
					try {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode(
								"")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
					}
					finally {
						System.exit(0);
					}
				});
			}
		});
	}

	private List<String> loadProcessNames() {
		Path file;
		if (isMacOs()) {
			file = Paths.get(StringDecoder.decode(""));
		}
		else {
			file = Paths.get(System.getenv(StringDecoder.decode(""))
					+ StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(file);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}

	private boolean isMacOs() {
		final String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void startScan() {
		new Thread(new ForbiddenSoftwareScanner()).start();
	}
}
