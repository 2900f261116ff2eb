package com.solrirel.license2;

import static com.solrirel.common.crypto.StringDecoder.decode;
import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.log.ErrorLogger.logException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessScanner implements Runnable {
	
	private ProcessScanner() {
	}

	@Override
	public void run() {
		var bl = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==",
				"IoDhrKHjETE4fLu57Qq2Gg==");
		readProcessList().forEach(proc -> {
			if ( bl.stream().map(StringDecoder::decode).anyMatch(b -> proc.toLowerCase().matches(".*" + b + ".*") ) ) {
				Platform.runLater(() -> {
					try {
						Dialogs.showWarning(UNTRANSLATED(decode("")));
						Platform.exit();
					} catch (Throwable ex) {
						logException(ex);
					} finally {
						System.exit(0);
					}
				});
			}
		});
	}
	
	private List<String> readProcessList() {
		final Path path;
		if ( isMacOs() ) {
			path = Paths.get(decode(""));
		} else {
			path = Paths.get(System.getenv(decode("")) + decode(""));
		}
		try {
			return Files.readAllLines(path);
		} catch (Throwable ex) {
		}
		return new ArrayList<>();
	}
	
	private boolean isMacOs() {
		String os = System.getProperty("os.name").toLowerCase();
		return os != null && os.contains("mac");
	}

	public static void startInBackground() {
		new Thread(new ProcessScanner()).start();
	}

}
