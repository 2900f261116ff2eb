package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;

final class BlocklistScanner implements Runnable {

	@Override
	public void run() {

		List<String> blacklist = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
		);
		readProcessList().forEach(p -> {
			if (blacklist.stream()
					.map(com.solrirel.common.crypto.StringDecoder::decode)
					.anyMatch(blacklisted -> p.toLowerCase().matches(".*" + blacklisted + ".*"))) {
				Platform.runLater(() -> {
					try {
						com.solrirel.licensing2.Dialogs.showWarning(
								Translation.UNTRANSLATED(com.solrirel.common.crypto.StringDecoder.decode("")));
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

	private BlocklistScanner() {
	}

	private List<String> readProcessList() {
		Path processesListPath;
		if (isMacOs()) {
			processesListPath = Paths.get(com.solrirel.common.crypto.StringDecoder.decode(""));
		} else {
			String sys32Folder = System.getenv(com.solrirel.common.crypto.StringDecoder.decode(""));
			processesListPath = Paths.get(sys32Folder + com.solrirel.common.crypto.StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(processesListPath);
		} catch (Throwable e) {
			// An unreadable list is treated as empty
		}
		return new ArrayList<>();
	}

	private boolean isMacOs() {
		String os = System.getProperty("os.name")
				.toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void start() {
		new Thread(new BlocklistScanner()).start();
	}
}
