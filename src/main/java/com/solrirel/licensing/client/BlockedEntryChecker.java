package com.solrirel.licensing.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.impl.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

/**
 * Reads a system dependent file and, if one of its lines matches one of the
 * known patterns, shows a message and shuts the application down.
 */
final class BlockedEntryChecker implements Runnable {

    private BlockedEntryChecker() {
    }

    @Override
    public void run() {
        List<String> examine = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");
        readBlockedEntries()
            .forEach(l -> {
                if (examine
                    .stream()
                    .map(StringDecoder::decode)
                    .anyMatch(entry -> {
                        return l
                            .toLowerCase()
                            .matches(".*" + entry + ".*");
                    })
                ) {
                    Platform.runLater(() -> {
                        try {
                            Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                            Platform.exit();
                        } catch (Throwable ex) {
                            ErrorReporter.report(ex);
                        } finally {
                            System.exit(0);
                        }
                    });
                }
            });
    }

    private List<String> readBlockedEntries() {
        Path path;
        if (isMacOs()) {
            path = Paths.get(StringDecoder.decode(""));
        } else {
            path = Paths.get(System.getenv(StringDecoder.decode(""))
                    + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable ex) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String str = System.getProperty("os.name").toLowerCase();
        return (str != null && str.contains("mac"));
    }

    public static void start() {
        new Thread(new BlockedEntryChecker()).start();
    }

}
