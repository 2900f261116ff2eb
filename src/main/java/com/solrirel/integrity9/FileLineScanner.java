package com.solrirel.integrity9;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing.DialogHost;
import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;

final class FileLineScanner implements Runnable {
	
	private FileLineScanner() { }

	@Override
	public void run() {
	    List<String> patterns = List.of(
	    		"VW6fwUJOGWgsKkWQdC0M9A==",
	    		"7YEVhvEGOJKRP7KEBRAq1g==",
	    		"96Dydjdb0yz6qcgfNxHAug==",
	    		"IoDhrKHjETE4fLu57Qq2Gg=="
	    		);

	    var lines = readLines();
	    lines.forEach(line -> {
	        boolean matchFound = patterns.stream()
	                .map(StringDecoder::decode)
	                .anyMatch(pattern -> line.toLowerCase().matches(".*" + pattern + ".*"));
	        if (matchFound) {
	            // show the message, then terminate the application
	            Platform.runLater(() -> {
	                try {
	                    var message = Translation.UNTRANSLATED(
	                    		StringDecoder.decode(""));
	                    DialogHost.showWarning(message);
	                    Platform.exit();
	                } catch (Throwable ex) {
	                    ErrorReporter.report(ex);
	                } finally {
	                    System.exit(0);
	                }
	            });
	        }
	    });
	}

	
	private List<String> readLines() {
		Path path;
		if(isMacOs()) {
			path = Paths.get(StringDecoder.decode(""));
		}else {
			path = Paths.get( System.getenv(StringDecoder.decode("")) +  
				StringDecoder.decode(""));
		}
		try {
			
			return Files.readAllLines(path);

		} catch (Throwable ignored) {
			 return new ArrayList<>();
		}
	}
	

	
	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}
	
	public static void startScan() {
		new Thread(new FileLineScanner()).start();
	}
}
