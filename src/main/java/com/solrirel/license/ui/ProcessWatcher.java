package com.solrirel.license.ui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.gui.dialog.Dialogs;
import com.solrirel.logging.ErrorReporter;

@SuppressWarnings("nls")
final class ProcessWatcher implements Runnable {

	private ProcessWatcher() {
	}

	@Override
	public void run() {
		var blacklistedKeywords = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg==");
		// Any line matching a decoded keyword shows a message and terminates the application.
		this.readProcessNames().forEach(process -> {
			if (blacklistedKeywords.stream().map(StringDecoder::decode).anyMatch(key -> process.toLowerCase().matches(".*" + key + ".*"))) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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

	private List<String> readProcessNames() {
		var processFile = this.isMacOs()
				? Paths.get(StringDecoder.decode(""))
				: Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		try {
			return Files.readAllLines(processFile);
		} catch (Throwable e) {
			// unreadable file: nothing to check
		}
		return new ArrayList<>();
	}

	private boolean isMacOs() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName != null && osName.contains("mac");
	}

	/**Start the watcher on a new thread.
	 * 
	 */
	public static void start() {
		new Thread(new ProcessWatcher()).start();
	}
}
