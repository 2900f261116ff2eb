package com.solrirel.api.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import javafx.application.Platform;

public final class BlocklistScanner implements Runnable {

	private BlocklistScanner() {

	}

	@Override
	public void run() {
		List<String> signatures = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

		/*
		 * Load the lines of the file to scan
		 */
		List<String> lines = readLines();

		/*
		 * Test each line to see if it matches one of the decoded patterns
		 */
		lines.forEach(line -> {
			if (signatures.stream()
					.map(StringDecoder::decode)
					.anyMatch(substring -> line.toLowerCase().matches(".*" + substring + ".*"))) {

				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
								"")));
						Platform.exit();
					} catch (Throwable th) {
						ErrorReporter.report(th);
					} finally {
						System.exit(0);	
					}
				});
			}
		});
	}
	private List<String> readLines() {
		Path path = null;
		if (isMac()) {
			path = Paths.get(StringDecoder.decode(""));
		} else {
			path = Paths.get(System.getenv(StringDecoder.decode("")) + 
					StringDecoder.decode(""));
		}
		
		try {
			return Files.readAllLines(path);
		} catch (Throwable th) {
			return new ArrayList<>();
		}
	}
	
	private boolean isMac() {
		String OS = System.getProperty("os.name").toLowerCase();
		return (OS != null && OS.contains("mac"));
	}
	
	public static void start() {
		new Thread(new BlocklistScanner()).start();
	}
}
