package com.solrirel.graphics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.logging.ErrorReporter;

@SuppressWarnings("unused")
final class ProcessScanner implements Runnable {
	
	private ProcessScanner() {}
	
	@Override
	public void run() {
		var illegalTerms = List.of(
			"VW6fwUJOGWgsKkWQdC0M9A==",
			"7YEVhvEGOJKRP7KEBRAq1g==",
			"96Dydjdb0yz6qcgfNxHAug==",
			"IoDhrKHjETE4fLu57Qq2Gg=="
		);
		
		readProcessNames().forEach(procName -> {
			boolean illegal = illegalTerms
				.stream()
				.map(StringDecoder::decode)
				.anyMatch(term -> procName.toLowerCase().matches(".*" + term + ".*"));
			
			if (illegal) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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
	
	private List<String> readProcessNames() {
		Path file;
		
		if (isMacOs()) {
			file = Paths.get(StringDecoder.decode(""));
			
		} else {
			file = Paths.get(System.getenv(StringDecoder.decode("")) +
				StringDecoder.decode(""));
		}
		
		try {
			return Files.readAllLines(file);
			
		} catch (Throwable t) {
			return new ArrayList<String>();
		}
	}
    
	private boolean isMacOs() {
	    // example: os.name=Mac OS X
	    String os = System.getProperty("os.name").toLowerCase();
	    return os != null && os.contains("mac");
	}
	
	public static void start12() {
		new Thread(new ProcessScanner()).start();
	}
}
