/*
 * start launches a background thread that reads the lines of one text file, whose path depends on
 * the operating system. If any lower-cased line matches one of a fixed set of encoded patterns,
 * the thread shows a warning and ends the application on the JavaFX thread.
 */
package com.solrirel.integrity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;
import com.solrirel.core.text.StringDecoder;
import com.solrirel.util.ErrorReporter;

final class ProcessWatchdog implements Runnable {
	private ProcessWatchdog() {	
			
	}
			
	@Override
	public void run() {
		List<String> patterns = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
				);				
		readProcessList().forEach(item -> {
			// Each pattern is decoded and wrapped in .* and the result is treated as a regular
			// expression, not as literal text.
			boolean match = patterns.stream().map(item2 -> StringDecoder.decode(item2)).anyMatch(item2 -> {
				return item.toLowerCase().matches(".*" + item2 + ".*");
			});
			if (match) {										
				// runLater moves the dialog and Platform.exit onto the FX thread. System.exit in
				// the finally ends the process even if they throw. Each matching line schedules
				// its own shutdown.
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch (Throwable t2) {
						ErrorReporter.report(t2);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}	
		
	/**
	 * Any read failure, including a missing file, yields an empty list, so nothing matches.
	 */
	private List<String> readProcessList() {
		Path path;
		if (isMacOs()) path = Paths.get(StringDecoder.decode(""));
		else path = Paths.get(System.getenv(StringDecoder.decode(""))+StringDecoder.decode(""));
		try {
			return Files.readAllLines(path);
		} catch (Throwable t) {
			return new ArrayList<String>();
		}
	}
	
	private boolean isMacOs() {
		var os = System.getProperty("os.name").toLowerCase();
		return os!= null && os.contains("mac");
	}

	/**
	 * Each call starts a new thread that runs the scan once.
	 */
	public static void start() {
		new Thread(new ProcessWatchdog()).start();
	}
}
