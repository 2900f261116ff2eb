package com.solrirel.catalog.item;

import static com.solrirel.common.core.StringDecoder.decode;
import static com.solrirel.common.i18n.Translations.UNTRANSLATED;
import static com.solrirel.logging.ErrorReporter.report;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.core.StringDecoder;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

/**
 * Scans the lines of a file for forbidden patterns and exits the application on a match.
 */
final class BlacklistScanner implements Runnable {
    private BlacklistScanner() {
    }

    @Override
    public void run() {
        List<String> patterns = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );
        loadBlacklist().forEach(line -> {
            final boolean match = patterns.stream()
                    .map(StringDecoder::decode)
                    .anyMatch(pattern -> line.toLowerCase().matches(".*" + pattern + ".*"));
            if (match) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(decode("")));
                        Platform.exit();
                    } catch (Throwable error) {
                        report(error);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> loadBlacklist() {
        final Path path;
        if (isMacOs()) {
            path = Paths.get(decode(""));
        } else {
            path = Paths.get(System.getenv(decode(""))
                    + decode(""));
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable error) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        final String osName = System.getProperty("os.name").toLowerCase();
        return osName != null && osName.contains("mac");
    }

    public static void startScan() {
        new Thread(new BlacklistScanner()).start();
    }
}
