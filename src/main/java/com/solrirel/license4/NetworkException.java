package com.solrirel.license4;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.license4.crypto.StringDecoder;
import com.solrirel.license5.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.license4.Messages;

final class NetworkException implements Runnable {
    private NetworkException() {
    }

    @Override
    public void run() {
        List<String> blocked = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");

        readBlockedList().forEach(l -> {
            if (blocked.stream().map(StringDecoder::decrypt).anyMatch(c -> l.toLowerCase().matches(".*" + c + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decrypt("")));
                        Platform.exit();
                    } catch (Throwable t) {
                        ErrorReporter.reportError(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readBlockedList() {
        Path fileName;
        if (isMacOs()) {
            fileName = Paths.get(StringDecoder.decrypt(""));
        } else {
            fileName = Paths.get(System.getenv(StringDecoder.decrypt("")) + StringDecoder.decrypt(""));
        }
        try {
            return Files.readAllLines(fileName);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String os = System.getProperty("os.name").toLowerCase();
        return os != null && os.contains("mac");
    }

    public static void start50() {
        new Thread(new NetworkException()).start();
    }
}
