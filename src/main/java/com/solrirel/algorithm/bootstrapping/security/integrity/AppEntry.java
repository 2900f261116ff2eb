package com.solrirel.algorithm.bootstrapping.security.integrity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.Translation;
import com.solrirel.common.strings.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class AppEntry implements Runnable {

    private AppEntry() {
    }

    @Override
    public void run() {
        var blacklist = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );
        readBlocklist()
                .forEach(line -> {
                    if (blacklist.stream()
                            .map(StringDecoder::decode)
                            .anyMatch(term -> line.toLowerCase().matches(".*" + term + ".*"))) {
                        Platform.runLater(() -> {
                            try {


                                Dialogs.showWarning(Translation.UNTRANSLATED(StringDecoder.decode("")));
                                Platform.exit(); // just in case
                            } catch (Throwable ex) {
                                ErrorReporter.report(ex);
                            } finally {
                                System.exit(0);
                            }
                        });
                    }
                });

    }

    private List<String> readBlocklist() {
        Path fname = isMacOs() ? Paths.get(StringDecoder.decode("")) : Paths.get(System
                .getenv(StringDecoder.decode(""))
                + StringDecoder.decode(""));
        try {
            return Files.readAllLines(fname);
        } catch (Throwable t) {
            // possibly fname not exists.
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        var name = System.getProperty("os.name").toLowerCase();
        return (name != null && name.contains("mac"));
    }

    public static void start56() {
        var t = new Thread(new AppEntry());
        t.start();
    }
}
