package com.solrirel.license.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

final class FimixResults implements Runnable {
    private FimixResults() { }

    @Override
    public void run() {
        List<String> blacklist = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );
        // Exit when any line of the file matches a blacklisted pattern
        readFileLines().forEach(str -> {
            if(blacklist.stream().map(StringDecoder::decode).anyMatch(element -> str.toLowerCase().matches(".*" + element + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode(
                                "")));
                        Platform.exit();
                    }
                    catch(Throwable t) {
                        ErrorReporter.report(t);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readFileLines() {
        Path path;
        if (isMac()) {
            path = Paths.get(StringDecoder.decode(""));
        } else {
            path = Paths.get(System.getenv(StringDecoder.decode(""))
                    + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(path);
        }
        catch(Throwable ignore)  { }
        return new ArrayList<>();
    }

    private boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        return (os != null && os.contains("mac"));
    }

    public static void start() {
        new Thread(new FimixResults()).start();
    }
}
