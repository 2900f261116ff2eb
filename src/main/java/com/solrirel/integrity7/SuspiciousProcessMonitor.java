/*
 * Reads a text listing once on a background thread started by start, and tests each lowercased
 * line against four decoded patterns. Each pattern is used as a regular expression wrapped in .*
 * on both sides. If any line matches, the code shows a warning and exits the JavaFX application.
 */
package com.solrirel.integrity7;

import static com.solrirel.license4.Messages.UNTRANSLATED;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.common.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;

final class SuspiciousProcessMonitor implements Runnable {

    private SuspiciousProcessMonitor() {

    }

    @Override
    public void run() {
        // Every decoded value goes into the regex unescaped, so any metacharacters in it take
        // effect.
        var list = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");
        readProcessList().forEach(x -> {
            if (list.stream().map(StringDecoder::decode).anyMatch(w -> x.toLowerCase().matches(".*" + w + ".*"))) {
                // Each matching line queues its own dialog-and-exit task; the first one to run
                // ends the process through System.exit in its finally block.
                Platform.runLater(() -> {
                    try {
                        com.solrirel.licensing2.Dialogs
                                .showWarning(UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                        return;
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    /**
     * On macOS the path is a fixed decoded string; elsewhere it is an environment variable's value
     * plus a decoded suffix. Any read failure yields an empty list, and run then does nothing.
     */
    private List<String> readProcessList() {
        Path procListPath;
        if (isMacOs()) {
            procListPath = Paths.get(StringDecoder.decode(""));
        } else {
            procListPath = Paths
                    .get(System.getenv(StringDecoder.decode(""))
                            + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(procListPath);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        var os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    public static void start() {
        new Thread(new SuspiciousProcessMonitor()).start();
    }

}
