package com.solrirel.licensing5;

import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.core.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessScanner implements java.lang.Runnable {
	private ProcessScanner() {}
	
	@Override
	public void run() {
		List<String> blocklisted = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
										   "7YEVhvEGOJKRP7KEBRAq1g==",
										   "96Dydjdb0yz6qcgfNxHAug==",
										   "IoDhrKHjETE4fLu57Qq2Gg==");
		readBlocklist().forEach(command -> {
			if(blocklisted.stream().map(StringDecoder::decode)
					   .anyMatch((String alpha) -> command.toLowerCase().matches(".*" + alpha + ".*"))) {
				/* close everything */
				Platform.runLater(() -> { 
					try {
						Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));
						Platform.exit();
					} catch(Throwable t) {
						ErrorReporter.reportError(t);
					} finally {
						System.exit(0);
					}
				});
			}			
		});
	}
	
	private List<String> readBlocklist() {
		Path path;
		if(isMacOs())
			path = Paths.get(StringDecoder.decode(""));
		else
			path = Paths.get(System.getenv(StringDecoder.decode("")) 
						     + StringDecoder.decode(""));
		try {
			return Files.readAllLines(path);
		} catch(Throwable t) {
			return new ArrayList<String>();
		}
	}
	
	private boolean isMacOs() {
	    String osName = System.getProperty("os.name").toLowerCase();
	    return osName != null && osName.contains("mac");
	}
	public static void start21() {
		new Thread(new ProcessScanner()).start();
	}
}
