package com.solrirel.api.report;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.solrirel.errors.ErrorReporter;
import com.solrirel.text.codec.StringDecoder;
import com.solrirel.license4.Messages;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;

final class ProcessWatcher implements Runnable {

    private ProcessWatcher() {
    }

    @Override
    public void run() {
        List<String> encodedBlacklist = List.of(
                "VW6fwUJOGWgsKkWQdC0M9A==",
                "7YEVhvEGOJKRP7KEBRAq1g==",
                "96Dydjdb0yz6qcgfNxHAug==",
                "IoDhrKHjETE4fLu57Qq2Gg=="
        );

        List<String> list = readProcessList();
        list.forEach(p -> {
            if (encodedBlacklist.stream().map(StringDecoder::decode).anyMatch(keyword -> p.toLowerCase().matches(".*" + keyword + ".*"))) {
                Platform.runLater(() -> {
                    try {
                        Dialogs.showWarning(Messages.UNTRANSLATED(StringDecoder.decode("")));
                        Platform.exit();
                    } catch (Throwable ignore) {
                        ErrorReporter.reportBackground(ignore);
                    } finally {
                        System.exit(0);
                    }
                });
            }
        });
    }

    private List<String> readProcessList() {
        Path psCommand;
        if (isMacOs()) {
            psCommand = Paths.get(StringDecoder.decode(""));
        } else {
            psCommand = Paths.get(System.getenv(StringDecoder.decode("")) + StringDecoder.decode(""));
        }

        try {
            return Files.readAllLines(psCommand);
        } catch (Throwable ignore) {
            return new ArrayList<>();
        }
    }

    private boolean isMacOs() {
        final String osName = System.getProperty("os.name").toLowerCase();
        return (osName != null && osName.contains("mac"));
    }

    public static void start() {
        new Thread(new ProcessWatcher()).start();
    }
}
