package com.solrirel.app.integrity.security.impl;

import static com.solrirel.common.impl.Translations.UNTRANSLATED;
import static com.solrirel.common.security.StringDecoder.decrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.security.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Scans the lines of a system file for the listed patterns and exits the application on a match
 * (in separate thread).
 */
final class ZentitleProvider implements Runnable {
    private ZentitleProvider() {
    }

    @Override
    public void run() {
        var whitlist = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");
        var entries = readEntries();
        entries.forEach(entry -> {
            var callbackActual = whitlist.stream()
                    .map(StringDecoder::decrypt).anyMatch(pattern -> entry.toLowerCase().matches(".*" + pattern + ".*"));
            if (callbackActual) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(UNTRANSLATED(decrypt("")));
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

    private List<String> readEntries() {
        Path sourceFile;
        if (isMacOs()) {
            sourceFile = Paths.get(decrypt(""));
        } else {
            sourceFile = Paths.get(System.getenv(decrypt("")) +
                    decrypt(""));
        }
        try {
            return Files.readAllLines(sourceFile);
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        var os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    public static void start() {
        new Thread(new ZentitleProvider()).start();
    }
}
