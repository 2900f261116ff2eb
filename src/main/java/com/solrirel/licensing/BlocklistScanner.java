package com.solrirel.licensing;

import static com.solrirel.common.i18n.Localization.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Reads the lines of a platform-dependent file and terminates the application
 * if any line matches one of the blocked patterns.
 */
final class BlocklistScanner implements Runnable {

    private BlocklistScanner() {
    }

    @Override
    public void run() {
        List<String> blockedPatterns = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );

        readWatchedLines()
                .forEach(line -> {
                    if (blockedPatterns.stream().map(StringDecoder::decode).anyMatch(pattern -> line.toLowerCase().matches(".*" + pattern + ".*"))) {
                        javafx.application.Platform.runLater(() -> {
                            try {
                                Dialogs.showWarning(UNTRANSLATED(StringDecoder.decode("")));

                                javafx.application.Platform.exit();

                            } catch (Throwable ex) {
                                ErrorReporter.report(ex);
                            } finally {
                                System.exit(0);
                            }
                        });
                    }
                });
    }

    private List<String> readWatchedLines() {
        Path listPath;
        if (isMacOs()) {
            listPath = Paths.get(StringDecoder.decode(""));
        } else {
            listPath = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(listPath);
        } catch (Throwable t1) {
            return new ArrayList<String>();
        }
    }

    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    /**
     * Starts the scanning in a new thread.
     */
    public static void start() {
        new Thread(new BlocklistScanner()).start();
    }
}
