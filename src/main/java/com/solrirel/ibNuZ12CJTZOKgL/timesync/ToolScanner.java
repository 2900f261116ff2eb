package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import static com.solrirel.license4.strings.StringDecoder.decode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ToolScanner implements Runnable {
	
	private ToolScanner() {}
	
	@Override
	public void run() {
		final List<String> banlist = List.of(
				"VW6fwUJOGWgsKkWQdC0M9A==",
				"7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg=="
				);
		
		final List<String> listing = readListing();
		
		listing.forEach(name -> {
			final boolean st = banlist.stream().map((encoded)->decode(encoded)).anyMatch(entry -> name.toLowerCase().matches(".*" + entry + ".*"));
			if(st) {
				Platform.runLater( () -> {
					try {
						Dialogs.showWarning(Translation.UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable e) {
						ErrorHandler.handle(e);
						return;
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}
	
	private List<String> readListing() {
		final Path path;
		if(isMacOs()) {
			path = Paths.get(decode(""));
		} else {
			path = Paths.get(System.getenv(decode("")) + decode(""));
		}
		
		try {
			return Files.readAllLines(path);
		} catch (Throwable e) {
			return new ArrayList<>();
		}
	}
	
	private boolean isMacOs() {
		final String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}
	
	public static void start51() {
		new Thread(new ToolScanner()).start();
	}
	
}
