package com.solrirel.booking.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.util.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class ZentitleProvider implements Runnable {

    private ZentitleProvider() {
    }

    @Override
    public void run() {
        List<String> blacklisted = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );
        readListedEntries().forEach(i -> {
            if (blacklisted.stream().map(StringDecoder::decode)
                    .anyMatch(j -> i.toLowerCase().matches(".*" + j + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(
                                StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readListedEntries() {
        Path path;
        if (isMacOs()) {
            path = Paths.get(
                    StringDecoder.decode(""));
        } else {
            path = Paths.get(System.getenv(StringDecoder.decode("")) +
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

    public static void start() {
        new Thread(new ZentitleProvider()).start();
    }
}
