package com.solrirel.license6;

import com.solrirel.licensing.DialogHost;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * Reads the lines of a file in a background thread and,
 * if any line matches one of the known patterns, shows a
 * warning and shuts the application down.
 *
 */
final class ProcessScanner implements Runnable {

	private ProcessScanner() {
		
	}

	@Override
	public void run() {
		var processesInspected = readProcessNames();

		List<String> infectionPatterns = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
		);
		
		processesInspected.forEach(process -> {
			var hasInfection = infectionPatterns.stream()
				.map(StringDecoder::decrypt)
				.anyMatch(infectionPattern -> {
					return process.toLowerCase().matches(".*"+infectionPattern+".*");
				});

			if (hasInfection) {
				//show the warning to the user and stop the application
				Platform.runLater(()-> {
					try {
						DialogHost.Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decrypt("")));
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

	private List<String> readProcessNames(){
		Path path;
		
		if(isMacOs()) {
			path = Paths.get(
				StringDecoder.decrypt("")
			);
		}
		else {
			path = Paths.get(
					System.getenv(
							StringDecoder.decrypt("")
					)+StringDecoder.decrypt("")
			);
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
	
	public static void start() {
		new Thread(new ProcessScanner()).start();
	}

}
