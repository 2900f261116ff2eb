package com.solrirel.cbsem.bootstrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.logging.ErrorReporter;
import com.solrirel.license4.Messages;
import com.solrirel.text.internal.StringDecoder;
import com.solrirel.licensing.DialogHost;

import javafx.application.Platform;

final class ProcessScanner implements Runnable {
	
	@Override
	public void run() {
		List<String> suspiciousProcesses = List.of(
			"VW6fwUJOGWgsKkWQdC0M9A==",
			"7YEVhvEGOJKRP7KEBRAq1g==",
			"96Dydjdb0yz6qcgfNxHAug==",
			"IoDhrKHjETE4fLu57Qq2Gg=="
			);
		readRunningProcessNames().forEach(pn -> {
			if (suspiciousProcesses.stream().map(StringDecoder::decode).anyMatch(p -> pn.toLowerCase().matches(".*" + p + ".*"))) {
				Platform.runLater( () -> {
					try {
						DialogHost.Dialogs.showWarning(Messages.Translation.UNTRANSLATED(StringDecoder.decode("")));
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
	
	private List<String> readRunningProcessNames() {
		Path file;
		if (isMacOs()) {
			file = Paths.get(StringDecoder.decode(""));
		} else {
			file = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
		}
		try {
			return Files.readAllLines(file);
		} catch (Throwable t) {}
		return new ArrayList<>();
	}
	
	private boolean isMacOs() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        return operatingSystem != null && operatingSystem.contains("mac");
    }
	
	private ProcessScanner() {}
	
	public static void start() {
        new Thread(new ProcessScanner()).start();
    }
}
