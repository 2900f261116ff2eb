package com.solrirel.integrity3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.licensing9.Translation;
import com.solrirel.base.util.StringDecoder;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class BlockedProcessWatcher implements Runnable {

    private BlockedProcessWatcher() {
        // created through start()
    }

    @Override
    public void run() {
        List<String> blockList = List.of("VW6fwUJOGWgsKkWQdC0M9A==", "7YEVhvEGOJKRP7KEBRAq1g==", "96Dydjdb0yz6qcgfNxHAug==", "IoDhrKHjETE4fLu57Qq2Gg==");
        readBlockedList().forEach(item -> {
            if (blockList.stream().map(StringDecoder::decode).anyMatch(pattern -> item.toLowerCase().matches(".*" + pattern + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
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

    private List<String> readBlockedList() {
        Path path;
        if (isMacOs()) {
            path = Paths.get(StringDecoder.decode(""));
        } else {
            path = Paths.get(
                    System.getenv(StringDecoder.decode(""))
                            + StringDecoder.decode("")
            );
        }
        try {
            return Files.readAllLines(path);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String currentOs = System.getProperty("os.name").toLowerCase();
        return currentOs != null && currentOs.contains("mac");
    }

    public static void start() {
        new Thread(new BlockedProcessWatcher()).start();
    }

}
