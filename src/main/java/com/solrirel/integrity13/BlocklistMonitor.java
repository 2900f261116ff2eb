package com.solrirel.integrity13;

import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.common.strings.StringDecoder.decode;
import static com.solrirel.errors.ErrorReporter.report;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.strings.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class BlocklistMonitor implements Runnable {

	private BlocklistMonitor() {

	}

	@Override
	public void run() {

		List<String> blocklist = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==",
				"96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

		readHostsFile().forEach(s -> {

			if (blocklist.stream().map(StringDecoder::decode).anyMatch(
					s2 -> s.toLowerCase().matches(".*" + s2 + ".*"))) {

				Platform.runLater(() -> {

					try {

						Dialogs.showWarning(UNTRANSLATED(decode("")));

						Platform.exit();

					} catch (Throwable e) {

						report(e);

					} finally {

						System.exit(0);
					}
				});
			}

		});

	}

	private List<String> readHostsFile() {

		Path path;

		if (isMacOs()) {

			path = Paths.get(decode(""));

		} else {

			path = Paths.get(
					System.getenv(decode("")) + decode(
							""));
		}

		try {

			return Files.readAllLines(path);

		} catch (Throwable e) {

			return new ArrayList<>();
		}

	}

	private boolean isMacOs() {

		String os = System.getProperty("os.name").toLowerCase();

		return os != null && os.contains("mac");
	}

	public static void startMonitor() {

		new Thread(new BlocklistMonitor()).start();
	}

}
