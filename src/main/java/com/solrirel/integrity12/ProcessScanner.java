package com.solrirel.integrity12;

import static com.solrirel.logging.ErrorReporter.reportException;
import static com.solrirel.shared.i18n.I18n.UNTRANSLATED;
import static com.solrirel.shared.internal.StringDecoder.cryptB64;
import static com.solrirel.licensing2.Dialogs.showWarning;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.shared.internal.StringDecoder;

final class ProcessScanner implements Runnable {
    private ProcessScanner() {

    }

    @Override
    public void run() {
        // Entries are decoded when matched below.
        List<String> processList = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");

        readProcessNames().forEach(processName -> {
            if (processList.stream().map(StringDecoder::cryptB64)
                    .anyMatch(blacklistName -> processName.toLowerCase().matches(".*" + blacklistName + ".*"))) {

                Platform.runLater(() -> {
                    try {
                        showWarning(UNTRANSLATED(cryptB64("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        reportException(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readProcessNames() {
        Path processFile = null;

        if (isMacOs()) {
            processFile = Paths.get(cryptB64(""));
        } else {
            processFile = Paths.get(System.getenv(cryptB64(""))
                    + cryptB64(""));
        }

        try {
            return Files.readAllLines(processFile);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    public static void start() {
        new Thread(new ProcessScanner()).start();
    }
}
