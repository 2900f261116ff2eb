package com.solrirel.license.floating4;

import com.solrirel.common.core.StringDecoder;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

final class StartupScanner implements Runnable{

    private StartupScanner() {}

    @Override
    public void run() {
        List<String> encodedPatterns = List.of(
                        "VW6fwUJOGWgsKkWQdC0M9A==",
                        "7YEVhvEGOJKRP7KEBRAq1g==",
                        "96Dydjdb0yz6qcgfNxHAug==",
                        "IoDhrKHjETE4fLu57Qq2Gg=="
                );


        // Shows a message and terminates the application if any line matches one of the patterns
        readFileLines().forEach(line -> {
            List<String> matches = encodedPatterns.stream().map(StringDecoder::decode).filter(pattern -> {
                return line.toLowerCase().matches(".*" + pattern + ".*");
            }).toList();
            if(matches.size() > 0) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    }
                    catch (Throwable r) {
                        ErrorReporter.report(r);
                    }
                    finally {
                        System.exit(0);
                    }
                });
            }

        });
    }

    private List<String> readFileLines() {
        Path p;
        if(isMacOs()) {
            p = Paths.get(StringDecoder.decode(""));
        }
        else {
            p = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        }
        try {
            return Files.readAllLines(p);
        }
        catch (Throwable r) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        String platform = System.getProperty("os.name").toLowerCase();
        return platform != null && platform.contains("mac");
    }

    public static void start77() {
        new Thread(new StartupScanner()).start();
    }
}
