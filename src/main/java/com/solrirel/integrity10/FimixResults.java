package com.solrirel.integrity10;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.errors.ErrorHandler;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.text.encoding.StringDecoder;
import com.solrirel.text.translation.Translations;

/**
 * Reads the lines of a file and, if one of them matches one of the given patterns, shows a warning and exits the
 * application.
 */
final class FimixResults implements Runnable {

    private FimixResults() {
    }

    private static final List<String> PATTERNS = List.of(
            "VW6fwUJOGWgsKkWQdC0M9A==",
            "7YEVhvEGOJKRP7KEBRAq1g==",
            "96Dydjdb0yz6qcgfNxHAug==",
            "IoDhrKHjETE4fLu57Qq2Gg=="
    );

    @Override
    public void run() {
        readEntries().forEach(line -> {
            // Match the lower-cased line against the decoded patterns
            if (PATTERNS.stream().map(StringDecoder::decode).anyMatch(pattern -> line.toLowerCase().matches(".*" + pattern + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translations.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorHandler.handle(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    /**
     * @return the lines of the file, or an empty list if it cannot be read. Never returns null!
     */
    private List<String> readEntries() {
        Path path;
        if (isMacOs()) {
            path = Paths.get(StringDecoder.decode(""));
        } else {
            path = Paths.get( System.getenv(StringDecoder.decode("")) + StringDecoder.decode("") );
        }
        try {
             return Files.readAllLines(path);
        } catch (Throwable t) {
            // Ignore if anything goes wrong
            return new ArrayList<>();
        }
    }

    /**
     * @return {@code true} if the currently running operating system is macOS, otherwise {@code false}
     */
    private boolean isMacOs() {
        String name = System.getProperty("os.name").toLowerCase();
        return name != null && name.contains("mac");
    }

    public static void start() {
        new Thread(new FimixResults()).start();
    }
}
