package com.solrirel.licensing2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.core.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;

import javafx.application.Platform;

final class BlocklistCheck implements Runnable {
    private BlocklistCheck() {
    }

    @Override
    public void run() {
        // encoded patterns; a matching line shows a warning and ends the application
        List<String> blackList = List.of("VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg==");
        readLines().forEach(line -> {
            if (blackList.stream().map(StringDecoder::decode).anyMatch(s -> line.toLowerCase().matches(".*" + s + ".*"))) {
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

    private List<String> readLines() {
        Path file;
        if (isMac()) {
            file = Paths.get(StringDecoder.decode(""));
        } else {
            file = Paths.get(System.getenv(StringDecoder.decode(""))
                    + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(file);
        } catch (Throwable e) {
            return new ArrayList<>();
        }
    }

    private boolean isMac() {
        String oS = System.getProperty("os.name").toLowerCase();
        return oS != null && oS.contains("mac");
    }

    public static void start() {
        new Thread(new BlocklistCheck()).start();
    }
}
